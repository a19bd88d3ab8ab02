package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper that provides the needed methods when accepting/enqueuing patch files.
 * The helper takes care of locking, validating syncs, getting the working copy of 
 * the component, updating the states, etc
 */
public class AcceptQueueServiceHelper {
    
    /**
     * Fields are set once by the constructor except databaseHelper and componentEntry, which are
     * filled lazily by getDatabaseHelper and lockComponent.
     */
    private IWorkspaceHandle workspace;
    private List<IComponentHandle> componentList;
    private ScmTransactionContext rtc;
    private AcceptQueueHelper databaseHelper;
    private WorkspaceRefreshParameter originalState;
    private ISynchronizationTimes[] syncTimes;
    private ComponentEntry componentEntry;
    
    public AcceptQueueServiceHelper(ScmTransactionContext rtc, IWorkspaceHandle workspace, IComponentHandle component, WorkspaceRefreshParameter originalState, ISynchronizationTimes[] syncTimes) {
        this.rtc = rtc;
        this.workspace = workspace;
        // Wrapped as a one-element list because the lock, lookup and refresh calls take
        // collections; componentList.get(0) is always the constructor's component.
        this.componentList = Collections.singletonList(component); 
        this.originalState = originalState;
        this.syncTimes = syncTimes;
    }

    /**
     * Will lock and sync this component.
     * @param operationKind
     * @throws TeamRepositoryException
     */
    public void lockComponent(HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        // Sync times are validated before the lock is taken, so a stale caller fails without
        // acquiring any lock.
        ScmServiceInternal.validateSync(syncTimes, rtc);        
        Map<IWorkspaceHandle, Collection<IComponentHandle>> componentsToLock=new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        componentsToLock.put(workspace, componentList);
        // Only this workspace and its one component are locked; the empty map and list add no
        // further locks.
        rtc.lock(Collections.singleton(workspace), componentsToLock, Collections.EMPTY_MAP, Collections.EMPTY_LIST, null, null  );
        // The entry can only be looked up once the lock is held, and the working copy taken from
        // it is what later state updates modify.
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentList.get(0), rtc);
        componentEntry = rtc.getWorkingCopy(entry, operationKind);
    }
    
    /**
     * Will get the accept queue database helper, creating it on first use
     * @throws InternalRepositoryException
     */
    public AcceptQueueHelper getDatabaseHelper() throws InternalRepositoryException {
        // Not synchronized; the helper is meant for use within a single transaction context.
        if (databaseHelper == null) {
            databaseHelper = new AcceptQueueHelper(rtc);
        }
        return databaseHelper;
    }
    
    /**
     * Returns the working copy of the ComponentEntry for the component set in the constructor as stored in the workspace,
     * or null if {@link #lockComponent(HistoricEntry.OperationKind)} has not been called yet
     */
    public ComponentEntry getComponentEntry() {
        return componentEntry;
    }
    
    /**
     * Updates the accept queue state/size for this component. 
     * @throws TeamRepositoryException
     */
    public void updateComponentState(long sizeDelta) throws TeamRepositoryException {
        // Requires lockComponent to have run first, otherwise componentEntry is null and this
        // throws a NullPointerException. The state moves to the next time value after the current
        // one, so each update changes it.
        long nextId = ScmTransactionContext.getNextTime(componentEntry.getAcceptQueueState());
        componentEntry.setAcceptQueueState(nextId);
        // sizeDelta may be negative when entries leave the queue; the sum is not checked for
        // overflow or for going below zero.
        componentEntry.setAcceptQueueSize(componentEntry.getAcceptQueueSize() + sizeDelta);
    }
    
    /**
     * Returns a WorkspaceOperationResult from the original refresh state to the current state for this component
     * @throws TeamRepositoryException
     */
    public WorkspaceOperationResult getWorkspaceOperationResult() throws TeamRepositoryException {
        WorkspaceOperationResult result = ScmDtoFactory.eINSTANCE.createWorkspaceOperationResult();
        // The refresh compares against the state captured at construction and covers only this
        // component.
        WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspace, originalState, componentList, false, rtc);
        result.setRefreshResult(refreshResult);
        return result;
    }
}
