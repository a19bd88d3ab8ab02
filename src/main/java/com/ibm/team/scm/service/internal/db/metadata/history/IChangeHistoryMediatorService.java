package com.ibm.team.scm.service.internal.db.metadata.history;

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
 * Non-cursor based accessors to change history structures
 */
public interface IChangeHistoryMediatorService extends IMediatorService {

    /**
     * Returns all the change sets that include one or more selected changes
     * affecting the specified item(s)
     * 
     * @param conn Database connection
     * @param history roots of change histories
     * @param item item of interest we want change sets for
     * @return change set handles
     */
    public List<ChangeSetHandle> retrieveChangeSetsAffecting(Connection conn, List<ChangeHistoryHandle> history,
                                                             IVersionableHandle item)
        throws InternalRepositoryException;

    /**
     * Returns all the changes for an item in any of the specified change
     * histories
     * 
     * @param conn Database connection
     * @param history list of change histories roots that we can travel through
     * @param item item of interest we will find history for
     * @return change handles
     */
    public List<ChangeHistoryEntry> retrieveChangeEntriesAffecting(Connection conn,
                                                                   List<ChangeHistoryHandle> history,
                                                                   IVersionableHandle item)
        throws InternalRepositoryException;

    /**
     * Returns the meaningful recent changes for the specified items in the
     * specified change history
     * 
     * @param conn Database connection
     * @param history change history to travel through
     * @param items items of interest we want history for
     * @param latest if false, don't include the latest state change
     * @return change handles
     */
    public Change[] retrieveRecentChangesAffecting(Connection conn, ChangeHistoryHandle history,
                                                   VersionableHandle[] items, boolean latest)
        throws InternalRepositoryException;

    /**
     * Returns latest state for all items in a change history
     * 
     * @param conn Database connection
     * @param histories change history to travel through
     * @param resolveLabels true if labels should be resolved to versions
     * @return VersionableHandle[] handles to latest versionables (or null if a
     *         version wasn't found)
     */
    public IVersionableHandle[] retrieveLatestStateForAllItemsIn(Connection conn,
                                                                 ChangeHistoryHandle[] histories,
                                                                 boolean resolveLabels)
        throws InternalRepositoryException;

    /**
     * Returns all the ChangeHistory predecessors to a given ChangeHistory
     * (includes the given changeHistory) up to (but excluding) a given limit.
     * 
     * @param conn Database connection
     * @param history change history to travel through
     * @param max number of predecessors to get
     * @return array of predecessors of the changeHistory
     */
    public ChangeHistoryHandle[] retrieveAllPredecessorsToLimit(Connection conn,
                                                                ChangeHistoryHandle history, int max)
        throws InternalRepositoryException;

    /**
     * Returns all the ChangeHistory predecessors to a given ChangeHistory
     * (includes the given changeHistory).
     * 
     * @param conn Database connection
     * @param history change history to travel through
     * @return array of predecessors of the changeHistory
     */
    public ChangeHistoryHandle[] retrieveAllPredecessors(Connection conn, ChangeHistoryHandle history)
        throws InternalRepositoryException;

    /**
     * Returns all of the ChangeHistory predecessors of the given
     * change history that are not included in any of the given configurations.
     */
    public ChangeHistoryHandle[] retrieveAllPredecessorsUpToConfiguration(Connection conn,
                                                                          ChangeHistoryHandle history,
                                                                          ConfigurationHandle[] configurations)
        throws InternalRepositoryException;
}
