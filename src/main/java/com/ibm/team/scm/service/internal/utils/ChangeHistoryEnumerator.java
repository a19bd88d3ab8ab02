package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Iterator through change histories starting in a particular change set as
 * fetched by RTC
 *
 */
class ChangeHistoryEnumerator implements Enumeration<ChangeHistory>
{
	/** transaction for fetch */
	private final ScmTransactionContext rtc;
	/** next change history in enumeration */
	private ChangeHistoryHandle handle;

	/**
	 * Constructor 
	 * @param handle next history to return 
	 * @param rtc the transaction context from which to fetch histories
	 */
	public ChangeHistoryEnumerator(ChangeHistoryHandle handle, ScmTransactionContext rtc) {
		this.handle = handle;
		this.rtc = rtc;
	}

	@Override
	public boolean hasMoreElements() {
		// A null previous link marks the end of the chain.
		if (null != handle) {
			return true;
		}
		return false;
	}

	/** 
	 * @return the next history, running any RTC restrictions on this fetch, too
	 */
	@Override
	public ChangeHistory nextElement() {
			try {
				return nextHistory();
			} catch (TeamRepositoryException e) {
				// Enumeration cannot throw checked exceptions, so repository failures surface
				// wrapped in RuntimeException.
				throw new RuntimeException(e);
			}
		}
	
	/**
	 * @return the next history
	 * @throws TeamRepositoryException if there's an error fetching 
	 */
	public ChangeHistory nextHistory() throws TeamRepositoryException
	{
		// An exhausted enumeration throws NoSuchElementException, not a null result.
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		// The handle advances only after a successful fetch, so a failed fetch leaves the
		// enumeration where it was.
		ChangeHistory history = rtc.fetchLatest(handle);
		handle = history.getPrevious();
		return history;
	}
}
