/*
 * Builds TeamRepositoryException instances from a message prefix. The three shared factories
 * differ only in the cause they wrap: none, an IllegalArgumentException or an
 * IllegalStateException. In each, the two-argument form calls the one-argument form and then
 * attaches the extra data with setData. AbstractExceptionFactory lets a subclass supply only
 * createException(String) and, optionally, a data check.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IExceptionFactory {
	public static final IExceptionFactory DEFAULT_EXCEPTION_FACTORY =
		new IExceptionFactory() {
			public TeamRepositoryException createException(String prefix) {
				return new TeamRepositoryException(prefix);
			}

			public TeamRepositoryException createException(String prefix, Object data) {
				TeamRepositoryException tre = createException(prefix);
				tre.setData(data);
				return tre;
			}
	};

	public static final IExceptionFactory ILLEGAL_ARGUMENT_FACTORY =
		new IExceptionFactory() {
			public TeamRepositoryException createException(String prefix) {
				return new TeamRepositoryException(new IllegalArgumentException(prefix));
			}

			public TeamRepositoryException createException(String prefix, Object data) {
				// Calling createException(prefix) first keeps the IllegalArgumentException cause,
				// so the attached data sits on the same wrapped exception.
				TeamRepositoryException tre = createException(prefix);
				tre.setData(data);
				return tre;
			}
	};

	public static final IExceptionFactory ILLEGAL_STATE_FACTORY =
		new IExceptionFactory() {
			public TeamRepositoryException createException(String prefix) {
				return new TeamRepositoryException(new IllegalStateException(prefix));
			}

			public TeamRepositoryException createException(String prefix, Object data) {
				TeamRepositoryException tre = createException(prefix);
				tre.setData(data);
				return tre;
			}
	};

	TeamRepositoryException createException(String prefix);

	TeamRepositoryException createException(String prefix, Object errorData);

	static abstract class AbstractExceptionFactory implements IExceptionFactory {
		public TeamRepositoryException createException(String prefix, Object errorData) {
			// assertData returns true unless a subclass overrides it. A rejected value throws
			// IllegalStateException at once instead of returning a repository exception.
			if(!assertData(errorData)) {
				throw new IllegalStateException("Programming error.  Expected data type not provided.");
			}
			TeamRepositoryException tre = createException(prefix);
			tre.setData(errorData);
			return tre;
		}

		protected boolean assertData(Object data) {
			return true;
		}
	}
}
