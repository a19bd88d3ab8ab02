// Stand-in for the host platform: the migration data store as the migration's own code sees it:
// the deferred states kept for an item.
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;

public interface IInternalMigrationDataStore {

    /** Handles of the deferred states kept for the item of {@code itemHandle}. */
    IItemHandle[] fetchDeferredItemStates(IItemHandle itemHandle) throws TeamRepositoryException;

    /** The deferred state {@code stateHandle}, with whether it was current. */
    ExportedAuditable fetchDeferredItemState(IItemHandle stateHandle) throws TeamRepositoryException;
}
