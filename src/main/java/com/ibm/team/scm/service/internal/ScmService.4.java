package com.ibm.team.scm.service.internal;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.process.ChangeSetOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.process.OwnershipProcessOverride;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmService extends AbstractScmService implements IScmService, 
                                                                IScmFsService, 
                                                                IScmHistoryGraphNodeService, 
                                                                IScmHistoryValidationService {
	
	/**
	 * Closes the given change sets in the workspace. Arguments and sync times are checked and
	 * workspace ownership (or admin) is asserted before the transaction opens; component locking,
	 * read access and the close itself run inside it.
	 */
	public WorkspaceItemListResult closeChangeSets(IWorkspaceHandle workspaceHandle,
            IChangeSetHandle[] changeSetHandles, boolean checkActive, WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
		
		// The transaction check runs before any argument validation.
		checkValidTransaction(5);
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (changeSetHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every element must be non-null; one null handle rejects the whole request before any
		// locking or ownership check.
		for (int i = 0; i < changeSetHandles.length; ++i) {
			if (changeSetHandles[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
        // Streams cannot have change sets closed through this call; only workspaces qualify.
        assertNotStream(workspaceHandle, Messages.getString("ScmService.10")); //$NON-NLS-1$
		// Validate the workspace ownership
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		// Collects the results of the close operations
		final Set<Boolean> fullValidation = new HashSet<Boolean>();
		
		// Execute the operation
		return (WorkspaceItemListResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
				List<IComponentHandle> components = null;
				try {
				    // A change set whose component is not in the workspace gets the more specific
				    // completed-change-set error when one can be identified; otherwise the
				    // original exception is rethrown unchanged.
				    components = ScmServiceInternal.lockComponentsForChangeSetsAndSuspendedSetIfNecessary(rtc, workspaceHandle, true, changeSetHandles); 
					} catch (ComponentNotInWorkspaceException e) {
				    // Make more specific error check to find out whether a changeset is complete
				    IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, changeSetHandles, rtc);
				    if (cs != null) {
				        throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CloseChangeSetsOperation.0"), cs); //$NON-NLS-1$
				    }
				    throw e;
				}
				
		        // Only require read access to the components used in the workspace
                checkReadAccess(rtc, workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
                
				// The refresh parameter is taken after the component locks are held, so the
				// refresh built at the end compares against state that no other transaction could
				// have changed in between.
				WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState, components, true, rtc);
				
				// Validate the sync times for the workspace to ensure nothing is changing
				validateSyncTimes(syncTimes);
                
                // Change sets are grouped by a UUID key and each group is closed by its own
                // operation, so one request can produce several close operations.
                Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
                
                // Iterate over the change sets for each component
                for(Iterator iter = changeSetsMap.values().iterator(); iter.hasNext();) {
                    List<ChangeSet> csets = (List<ChangeSet>)iter.next();
                
    				// Execute the operation
    				CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle, csets, rtc, checkActive, true, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
    				// Cancellation is checked before each group, so a cancel stops the loop
    				// between groups rather than in the middle of one.
    				rtc.checkCancelled(monitor);
    				// Only distinct outcomes are kept, so this set ends up holding one or two
    				// values however many groups ran.
    				fullValidation.add(op.run(monitor));
                }
				
				// Build the result
                WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
                // The latest state is fetched after closing, so the returned change sets reflect
                // the close rather than the handles the caller passed in.
                result.getItems().addAll(rtc.fetchLatest(Arrays.asList(changeSetHandles)));
                result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				
				return new ItemListCurrentsResultAfterSave(result);
			}
		}, monitor);
	}
	
	/**
	 * Passes when the caller owns the workspace or is an administrator; otherwise validateAndThrow
	 * raises.
	 */
	protected void assertWorkspaceOwnershipOrAdmin(IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspaceHandle, 
			getAuthenticatedContributor());
		override.validateAndThrow();
	}

	/**
	 * Unlike the handle variant, this takes a fetched workspace and passes false as the last
	 * constructor argument.
	 */
	protected void assertWorkspaceOwnership(IWorkspace workspace) throws TeamRepositoryException {
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspace, 
				getAuthenticatedContributor(), false);
			override.validateAndThrow();
	}
	
	/**
	 * Discards change sets from a workspace. A preflight run skips the ownership check and is
	 * passed as the transaction type, so it can run without the caller owning the workspace.
	 */
	public WorkspaceUpdateReportResult discardChangeSets(IWorkspaceHandle workspaceHandle, final boolean preflight,
            IChangeSetHandle[] changeSetHandles, final WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (changeSetHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.11")); //$NON-NLS-1$
		
		// Verify the user is owner or admin
		if( !preflight ){
			assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		}
		
		// Verify there are no duplicate changeset handles
		Set discardedChangeSetIds = new HashSet();
		// Duplicates are detected by item id, so two distinct handle objects for the same change
		// set are still rejected. A null element fails first, with an IllegalArgumentException.
		for( int i = 0; i < changeSetHandles.length; i++ )
		{
			if( changeSetHandles[i] == null ){
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			else if( !discardedChangeSetIds.add(changeSetHandles[i].getItemId()) ){
				throw new TeamRepositoryException(Messages.getString("ScmService.12")); //$NON-NLS-1$
			}
		}
			
		// The parameters are copied into final locals so the anonymous runnable can read them.
		final IWorkspaceHandle h = workspaceHandle;
		final IChangeSetHandle[] discardedChangeSets = changeSetHandles;
		final ISynchronizationTimes[] times = syncTimes;
		
		boolean transType = preflight;
		
        WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult)runInTransaction(
            transType, 
            new ScmRunnable() {
                public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                    WorkspaceUpdateReportResult result = internal.discardChangeSets(h, preflight, discardedChangeSets, currentState, times, monitorHandle);
                    return getUpdateReportAfterSave(result, h, preflight);
                }
            }, monitor);
		
		return finalResult;
	}
	
	/**
	 * Sets a change set comment. The permission rule depends on whether the change set is active.
	 */
	public IChangeSet setComment(IChangeSetHandle changeSets, String comments,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (comments == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		
		// Validate the ownership of the change sets. Admins are allowed.
		IChangeSet changeSet = (IChangeSet)getRepositoryItemServiceForScm().fetchItem(
				changeSets, IRepositoryItemService.COMPLETE);		
		ChangeSetOwnershipProcessOverride override = new ChangeSetOwnershipProcessOverride(
				this, Messages.getString("ScmService.13"), changeSet, getAuthenticatedContributor(),  //$NON-NLS-1$
				changeSet.getAuthor()); 
        // An active change set only needs the ownership override to pass.
        if (changeSet.isActive()) { 
            override.validateAndThrow(); 
        }
        else {
            // For a closed change set, the author needs no action id. Anyone else must also hold
            // the "comment" action under modifyChangeset.
            String actionId[] = new String[0];
            if (!getAuthenticatedContributor().sameItemId(changeSet.getAuthor())) {
                actionId = new String[] { "comment" }; //$NON-NLS-1$
            }
            assertAllPermissions(changeSet, null, "com.ibm.team.scm.server.modifyChangeset", //$NON-NLS-1$
                actionId, new String[0], new SaveClosedChangeSetOperationData(changeSet, SaveClosedChangeSetOperationData.ChangeType.COMMENT), override); 
        }

		final IChangeSetHandle h = changeSets;
		final String c = comments;
		final ISynchronizationTimes[] times = syncTimes;
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                
                return new ItemCurrentAfterSave(internal.setComment(h, c, times, monitorHandle));
            }
        }, monitor);
        return (IChangeSet)finalResult;
       
	}
	
	
    /**
     * Renames a baseline set. When its owner cannot be fetched it is treated as a snapshot, and
     * only its creator or a JazzAdmins member may rename it.
     */
    public IBaselineSet setBaselineSetName(IBaselineSetHandle baselineSetHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if( baselineSetHandle == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( name == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        IBaselineSet baselineSet = (IBaselineSet)getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
        IWorkspaceHandle owner = baselineSet.getOwner();
        IWorkspace o = null;
        // A missing owner is not an error here; it leaves the owner null, which selects the
        // snapshot rule below.
        try { 
            o= (IWorkspace)getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE); 
        } catch (ItemNotFoundException ex) { 
        } 
        if (o == null) { // snapshot    
            // Ensure user is administrator or creator of snapshot
            if (!getAuthenticatedContributor().sameItemId(baselineSet.getCreator())) {
                getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.35"));                 //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        else { // baseline set    
            WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this,
                    owner, getAuthenticatedContributor());
            assertAllPermissions(baselineSet, null, "com.ibm.team.scm.server.modifySnapshot", new String[] { "save" }, //$NON-NLS-1$ //$NON-NLS-2$
                new String[0], null, override);
        }
        
        // A baseline set owned by a stream is renamed inside a process-advisable modifyStream
        // operation, so stream process advice runs around the save. Every other case saves
        // directly.
        if (o != null && o.isStream()) {
            final IWorkspace owningStream = o;
            final IWorkspace workspace = o;
            final IBaselineSetHandle h = baselineSetHandle;
            final String n = name;
            final ISynchronizationTimes[] times = syncTimes;
            
            // The array lets the runnable hand its result out, because a captured local must be
            // final.
            final IBaselineSet[] finalResult = new IBaselineSet[1];
            final RepositoryRunnable block = new RepositoryRunnable() {
                public Object run(IProgressMonitor pm) throws TeamRepositoryException {
                    finalResult[0] = (IBaselineSet) runInTransaction(false, new IScmRunnable() {
                        public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                            return new ItemCurrentAfterSave(internal.setBaselineSetName(h, n, times, monitorHandle));
                        }
                    }, monitor); 
                    return null;
                }
            };

			IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
			
            IRepositoryItemService itemService = getRepositoryItemServiceForScm();
            IContributorHandle authenticatedContributor = getAuthenticatedContributor();
			// The opData records the new name, so advisors see the proposed snapshot name before
			// the save.
			ModifyStreamOperationData opData = new ModifyStreamOperationData(owningStream, 8);
            opData.setAddedBaselineSetName(n);
			RunnableAdvisableOperation operation = 
				new ServerAdvisableOperation(this, processService, itemService, (IScmQueryService) getService(IScmQueryService.class), 
											 authenticatedContributor, "com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
											 opData, workspace);
            operation.setAction(new String[] { "modify/stream/snapshots" }); //$NON-NLS-1$
            operation.setBlock(block);
            operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, workspace, authenticatedContributor));
            // The block fills finalResult[0] only if the operation actually executes it. If the
            // block never runs, this method returns null.
            operation.processExec(false, null);
            return finalResult[0];
        }
        else {
            final IBaselineSetHandle h = baselineSetHandle;
            final String n = name;
            final ISynchronizationTimes[] times = syncTimes;
            Object finalResult = runInTransaction(false, new IScmRunnable() {
                public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                    return new ItemCurrentAfterSave(internal.setBaselineSetName(h, n, times, monitorHandle));
                }
            }, monitor);
            return (IBaselineSet) finalResult;
        }  
    }
	
    /**
     * Follows the same snapshot versus baseline-set rules as setBaselineSetName, but it never goes
     * through the stream advisable operation.
     */
    public IBaselineSet setBaselineSetComment(
            IBaselineSetHandle baselineSet, String comment, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if( baselineSet == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( comment == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        final IBaselineSet fetchedSet = (IBaselineSet)
            getRepositoryItemServiceForScm().fetchItem(baselineSet, IRepositoryItemService.COMPLETE);
        IWorkspaceHandle owner = fetchedSet.getOwner();
        IWorkspace o = null;
        try { 
            o= (IWorkspace)getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);		
        } catch (ItemNotFoundException ex) {
        } 
        if (o == null) { // snapshot	
            // Ensure user is administrator or creator of snapshot
        	if (!getAuthenticatedContributor().sameItemId(fetchedSet.getCreator())) {
        		getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.36"));                 //$NON-NLS-1$ //$NON-NLS-2$
        	}
        }
        else { // baseline set
			WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this,
					                        owner, getAuthenticatedContributor());
            // The permission check here targets the owning workspace handle, whereas
            // setBaselineSetName checks against the baseline set itself.
            assertAllPermissions(owner, null, "com.ibm.team.scm.server.modifySnapshot", new String[] { "save"}, //$NON-NLS-1$ //$NON-NLS-2$
                new String[0], null, override);    
        }
        
        final IBaselineSetHandle h = baselineSet;
		final ISynchronizationTimes[] times = syncTimes;
		final String c = comment;
        Object finalResult =  runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return new ItemCurrentAfterSave(internal.setBaselineSetComment(h, c, times,
                        monitorHandle));
            }
        }, monitor);
        return (IBaselineSet)finalResult;
    }
	
    /**
     * Either attrs or attributesToRemove may be null, but not both. No ownership or permission
     * check is made at this level; the call is delegated directly to the internal service.
     */
    public IBaselineSet setBaselineSetCustomAttributes(
            final IBaselineSetHandle baselineSet, 
            final IGenericAttributes attrs,
            final String[] attributesToRemove,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        if( baselineSet == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( attrs == null && attributesToRemove == null){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
        IBaselineSet result = 
            (IBaselineSet) runInTransaction(false, new IScmRunnable() {
            public IBaselineSet run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) 
                throws TeamRepositoryException {
                return internal.setBaselineSetCustomAttributes(
                        baselineSet, attrs, attributesToRemove, syncTimes, monitorHandle);
            }
        }, monitor);
        return result;
    }


    
	
    /**
     * Has the same null rule as setBaselineSetCustomAttributes: one of attrs or attributesToRemove
     * must be given. The result is returned as is, without being wrapped for post-save currency.
     */
    public IBaseline setBaselineCustomAttributes(
            final IBaselineHandle baseline,
            final IGenericAttributes attrs,
            final String[] attributesToRemove,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        if( baseline == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( attrs == null && attributesToRemove == null){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
        IBaseline result = 
            (IBaseline) runInTransaction(false, new IScmRunnable() {
            public IBaseline run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) 
                throws TeamRepositoryException {
                return internal.setBaselineCustomAttributes(
                        baseline, attrs, attributesToRemove, syncTimes,
                        monitorHandle);
            }
        }, monitor);
        return result;
    }

    
	/**
	 * The baseline's creator acts as the owner for the override; others need the "save" action
	 * under modifyBaseline.
	 */
	public IBaseline setBaselineName(IBaselineHandle baseline, String name,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (baseline == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (name == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		checkSyncTimes(syncTimes);

        // Ensure the user is owner of the baseline
        IBaseline fetchedBaseline  = (IBaseline)getRepositoryItemServiceForScm().fetchItem(
                baseline, IRepositoryItemService.COMPLETE);
        OwnershipProcessOverride override = new OwnershipProcessOverride(this, Messages.getString("ScmService.14"), fetchedBaseline,  //$NON-NLS-1$
                getAuthenticatedContributor(), fetchedBaseline.getCreator()); 
        assertAllPermissions(fetchedBaseline, null, "com.ibm.team.scm.server.modifyBaseline", new String[] { "save" }, //$NON-NLS-1$ //$NON-NLS-2$
            new String[0], null, override); 

		
		final IBaselineHandle h = baseline;
		final String n = name;
		final ISynchronizationTimes[] times = syncTimes;
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return new ItemCurrentAfterSave(internal.setBaselineName(h, n, times,
                        monitorHandle));
            }
        }, monitor);
        return (IBaseline) finalResult;       
		
	}

	/**
	 * Uses the same creator-or-permission rule as setBaselineName, with a different override
	 * message.
	 */
	public IBaseline setBaselineComment(IBaselineHandle baseline,
			String comment, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (baseline == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (comment == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		checkSyncTimes(syncTimes);
		IBaseline fetchedBaseline  = (IBaseline)getRepositoryItemServiceForScm().fetchItem(
				baseline, IRepositoryItemService.COMPLETE);
        OwnershipProcessOverride override = new OwnershipProcessOverride(this, Messages.getString("ScmService.15"), fetchedBaseline,  //$NON-NLS-1$
                getAuthenticatedContributor(), fetchedBaseline.getCreator()); 
        assertAllPermissions(fetchedBaseline, null, "com.ibm.team.scm.server.modifyBaseline", new String[] { "save" }, //$NON-NLS-1$ //$NON-NLS-2$
        new String[0], null, override); 
			
		final IBaselineHandle h = baseline;
		final String c = comment;
		final ISynchronizationTimes[] times = syncTimes;
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return new ItemCurrentAfterSave(internal.setBaselineComment(h, c, times,
                        monitorHandle));
            }
        }, monitor);
		return (IBaseline) finalResult;
	}
	
	/**
	 * Rejects only a null component or the case where both attribute arguments are null.
	 * Everything else is left to the internal service inside the transaction.
	 */
	public IComponent setComponentCustomAttributes(
			final IComponentHandle component,
			final IGenericAttributes attrs,
			final String[] attributesToRemove,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (attrs == null && attributesToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		checkSyncTimes(syncTimes);
        
        IComponent result = 
            (IComponent)runInTransaction(false, new IScmRunnable() {
            public IComponent run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) 
                throws TeamRepositoryException {
                return internal.setComponentCustomAttributes(
                        component, attrs, attributesToRemove, syncTimes,
                        monitorHandle);
            }
        }, monitor);
		
		return result;
	}
    
}
