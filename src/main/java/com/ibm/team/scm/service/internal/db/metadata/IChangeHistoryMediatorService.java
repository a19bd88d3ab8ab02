/*
 * Declares the change-history queries that a mediator service must answer. Each method runs
 * against a JDBC Connection supplied by the caller, takes change-history handles as either a list
 * or an array, and reports database failures as InternalRepositoryException. Because it extends
 * IMediatorService, an implementation can be plugged in wherever a mediator is expected.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.VersionableHandle;

import java.sql.Connection;
import java.util.List;

/**
 * DO NOT BREAK API!
 *
 */
public interface IChangeHistoryMediatorService extends IMediatorService {

    List<ChangeSetHandle> retrieveChangeSetsAffecting(Connection connection, List<ChangeHistoryHandle> changeHistoryList, IVersionableHandle handle) throws InternalRepositoryException;

    List<ChangeHistoryEntry> retrieveChangeEntriesAffecting(Connection connection, List<ChangeHistoryHandle> changeHistories, IVersionableHandle handle) throws InternalRepositoryException;

    /**
     * Unlike the list-based queries above, this one takes a single change-history handle, an array
     * of versionable handles and a boolean chosen per call, and it answers with an array of
     * Change.
     */
    Change[] retrieveRecentChangesAffecting(Connection connection, ChangeHistoryHandle changeHistoryListId, VersionableHandle[] handles, boolean floorLatestChanges) throws InternalRepositoryException;

    IVersionableHandle[] retrieveLatestStateForAllItemsIn(Connection connection, ChangeHistoryHandle[] changeHistoryListIds, boolean discardDeleted) throws InternalRepositoryException;

    ChangeHistoryHandle[] retrieveAllPredecessorsToLimit(Connection connection, ChangeHistoryHandle start, int seedSize) throws InternalRepositoryException;

    ChangeHistoryHandle[] retrieveAllPredecessors(Connection connection, ChangeHistoryHandle changeHistoryListId) throws InternalRepositoryException;

    /**
     * Declaring interface parameters final has no effect on implementers or callers.
     */
    ChangeHistoryHandle[] retrieveAllPredecessorsUpToConfiguration(Connection connection, final ChangeHistoryHandle source, final ConfigurationHandle[] baselines) throws InternalRepositoryException;

}
