/*
 * Declares the mediator call that resolves versionable states to the components containing them,
 * counting change sets modified within the caller's transaction.
 */
package com.ibm.team.scm.service.internal.db.metadata.changeset;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;

import java.sql.Connection;

public interface IChangeSetMediatorService extends IMediatorService {
	/**
	 * Pairs a state id with its component ids; null arguments are rejected, and the array is
	 * copied so later edits to the caller's array don't change the record.
	 */
	public static class StateComponentRecord {
		public final UUID stateId;
		public final UUID[] componentIds;
		public StateComponentRecord(UUID id, UUID[] components) throws InternalRepositoryException {
			if (id == null || components == null)
				throw new InternalRepositoryException(new IllegalArgumentException());
			this.stateId = id;
			this.componentIds = new UUID[components.length];
			System.arraycopy(components, 0, componentIds, 0, components.length);
		}
	}
	/**
	 * Returns one record per distinct non-null state id in states.
	 */
	public StateComponentRecord[] getComponentsForStates(Connection conn,
			IVersionableHandle[] states, PendingChangesCollector<IChangeSetHandle> inTxnChanges)
			throws TeamRepositoryException;
}
