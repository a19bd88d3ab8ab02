package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import java.util.Collection;
import java.util.Map;
import org.eclipse.osgi.util.NLS;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

    /**
     * Performs the remove suspended operation in a transaction and wraps the result so that
     * the refreshed state is saved after the operation.
     *
     * @param changeSets the change sets to remove from the suspended list
     * @param currentState See the javadoc for
     * getWorkspaceComponentRefreshGoal
     * @param syncTimes synchronization times to check
     * @param monitor progress monitor
     * @return a contributor refresh result
     */
    @Override
    public ContributorRefreshResult removeSuspended(final IChangeSetHandle[] changeSets,
            final ContributorRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
    		IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	// changeSets is the only argument rejected when null; sync times are checked separately
    	// and currentState may be null.
    	if(changeSets==null)
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	checkSyncTimes(syncTimes);
    	// Runs as a write transaction, as the false flag marks here and in the other modifying
    	// calls; reads pass true.
    	return (ContributorRefreshResult)runInTransaction(false, new ScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	ContributorRefreshResult r = internal.removeSuspended(changeSets,currentState,syncTimes,monitor);
            	// The result is wrapped so the contributor refresh is computed after the
            	// transaction saves.
            	return new ContributorRefreshAfterSave(r);
            }
        }, monitor);
    }

    @Override
    public ItemHistoryResult getHistoryChangeSets(final IVersionableHandle versionableHandle,
            final ChangeHistory changeHistory, final int limit) throws TeamRepositoryException {
        checkValidTransaction(3);
        // limit must be at least 1.
        if(versionableHandle==null || changeHistory==null || limit<=0)
            throw new TeamRepositoryException(new IllegalArgumentException());

        ItemHistoryResult result = (ItemHistoryResult)runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.getHistoryChangeSets(versionableHandle,changeHistory,limit);
            }
        },null);

        return result;
    }

    @Override
    public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItems(final String historyHash,
            final IVersionableHandle[] versionableHandles)
            throws TeamRepositoryException {
        checkValidTransaction(3);
        // Both a null array and an empty array are rejected, so at least one versionable is always
        // queried.
        if (versionableHandles == null || versionableHandles.length == 0 || historyHash == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        Merger.ScmIterator<HistoryGraphNode> iterator = (Merger.ScmIterator<HistoryGraphNode>) runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.getGraphNodesAffectingVersionableItems(historyHash, versionableHandles);
            }

        }, null);
        // The iterator is traced as returned from the transaction, before the caller consumes it.
        traceServiceResult("getGraphNodesAffectingVersionableItems", iterator); //$NON-NLS-1$
        return iterator;
    }

    @Override
    public IAncestorReport[] locateAncestors(final ConfigurationHandle configHandle,
            final IVersionableHandle[] versionableItemHandles) throws TeamRepositoryException {
        if (configHandle == null || versionableItemHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Null elements are rejected before the transaction starts. An empty array passes and is
        // handed to the internal call.
        for (int i = 0; i < versionableItemHandles.length; i++) {
            if (versionableItemHandles[i] == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        AncestorReport[] arr = (AncestorReport[])runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.locateAncestors(configHandle, versionableItemHandles);
            }
        }, null);
        return arr;
    }

    @Override
    public ConfigurationHandle retrieveConfigHandleFromBaseline(final IBaselineHandle baselineHandle)
            throws TeamRepositoryException {
        if (baselineHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        ConfigurationHandle configHandle = (ConfigurationHandle)runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.retrieveConfigHandleFromBaseline(baselineHandle);
            }
        }, null);
        return configHandle;
    }

    @Override
    public ConfigurationHandle retrieveConfigHandleFromWorkspace(final IWorkspaceHandle workspaceHandle,
    final IComponentHandle componentHandle) throws TeamRepositoryException {
        if (workspaceHandle == null || componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        ConfigurationHandle configHandle = (ConfigurationHandle)runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.retrieveConfigHandleFromWorkspace(workspaceHandle, componentHandle);
            }
        }, null);
        return configHandle;
    }

    @Override
    public IVersionable[] retrieveItemsFromConfig(final ConfigurationHandle configHandle,
            final IVersionableHandle[] versionableItemHandles,
            final String[] properties, final ISynchronizationTimes[] syncTimes)
            throws TeamRepositoryException {

        if (configHandle == null || versionableItemHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // No more than 2048 handles are taken in one call; 2049 fails before any transaction
        // starts.
        if (versionableItemHandles.length > 2048) {
            final String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, Integer.valueOf(2048))));
        }

        // Each handle is checked up front so that a null element fails with
        // IllegalArgumentException before the transaction begins.
        for (int i = 0; i < versionableItemHandles.length; i++) {
            if (versionableItemHandles[i] == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }

        checkSyncTimes(syncTimes);
        

        IVersionable retr[] = (IVersionable[])runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.retrieveItemsFromConfig(configHandle, versionableItemHandles, properties, syncTimes);
            }
        }, null);
        return retr;
    }

    @Override
    public void validateSyncTimes(final ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        // A null or empty sync times array is treated as nothing to validate, and no transaction
        // is opened.
        if(syncTimes==null || syncTimes.length==0)
            return;
        checkSyncTimes(syncTimes);
        runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                internal.validateSyncTimes(syncTimes);
                return null;
            }
        },null);
    }

    @Override
    public void lock(final Collection<IWorkspaceHandle> workspaces,
            final Map<IWorkspaceHandle, Collection<IComponentHandle>> components) throws TeamRepositoryException {
        // Locking runs as a write transaction. The workspaces and components are passed on without
        // null checks in this method.
        checkValidTransaction(4);
        runInTransaction(false, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                internal.lock(workspaces, components);
                return null;
            }
        },null);
    }

    /**
     * Sets many flows for the workspace in one go.
     *
     * @param workspace workspace that the flows are added/removed for.
     * @param acceptFlows flows to be added as default flows
     * @param deliverFlows flows to added as default delivery targets
     * @param currentFlows current flows to be set
     * @param components components whose current flow is to be set
     * @param componentCurrentFlows current flows for components
     * @param mon progress monitor
     * @return Updated workspace
     * @throws TeamRepositoryException if any of the arguments is null
     */
    @Override
    public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace,
    		IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows,
    		CurrentFlows currentFlows, IComponentHandle[] components, CurrentFlows[] componentCurrentFlows,
            ISynchronizationTimes[] syncTimes,
    		IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
        // All flow arguments are required, even when empty arrays are meant, because they are
        // copied into the FlowArgument without further null checks.
        if (workspace == null || acceptFlows == null || deliverFlows == null || currentFlows == null ||
        		components == null || componentCurrentFlows == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        // For 3.0.x clients, a remote descriptor that is set but null is unset on each FlowEntry
        // of both flow arrays before the flows are stored. Entries of other IFlowEntry types are
        // left as they are. The arrays passed in are changed in place.
        if (CompatibilityUtil.is30xClient()) {
            for (IFlowEntry flow : acceptFlows) {
                if (flow instanceof FlowEntry) {
                    FlowEntry fe = (FlowEntry) flow;
                    if (fe.getRemoteDescriptor() == null && fe.isSetRemoteDescriptor()) {
                        fe.unsetRemoteDescriptor();
                    }
                }
            }
            for (IFlowEntry flow : deliverFlows) {
                if (flow instanceof FlowEntry) {
                    FlowEntry fe = (FlowEntry) flow;
                    if (fe.getRemoteDescriptor() == null && fe.isSetRemoteDescriptor()) {
                        fe.unsetRemoteDescriptor();
                    }
                }
            }
        }

        ProcessUtils.FlowArgument arg = new ProcessUtils.FlowArgument();
        arg.acceptFlows = acceptFlows;
        arg.deliverFlows = deliverFlows;
        arg.currentFlows = currentFlows;
        arg.components = components;
        arg.componentCurrentFlows = componentCurrentFlows;

        // The flows are written through the shared modifyWorkspace path under the FLOWS property,
        // like the name change below.
        return modifyWorkspace(workspace, arg, Workspace.FLOWS_PROPERTY, syncTimes);
    }

    @Override
    public IChangeSetHandle getCurrentChangeSet(final IWorkspaceHandle workspaceHandle,
	    final IComponentHandle componentHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        Object result = runInTransaction(true, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getCurrentChangeSet(workspaceHandle, componentHandle, syncTimes, monitor);
            }
        }, monitor);
        return (IChangeSetHandle)result;
    }

    @Override
    public WorkspaceRefreshResult setCurrentChangeSet(final IWorkspaceHandle workspaceHandle,
            final IChangeSetHandle changeSetHandle, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || changeSetHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        
        // Setting the current change set applies only to workspaces, so streams are refused before
        // any write transaction starts.
        assertNotStream(workspaceHandle, Messages.getString("ScmService.25")); //$NON-NLS-1$
        // The empty action string is checked against the workspace's permissions; per the trailing
        // note, any action is enough here.
        assertAllPermissions(workspaceHandle, ""); // Any action will do //$NON-NLS-1$

        Object finalResult = runInTransaction(false, new ScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	WorkspaceRefreshResult r = internal.setCurrentChangeSet(workspaceHandle, changeSetHandle, currentState, syncTimes, monitor);
            	// The result is wrapped so the refreshed workspace state is computed once the
            	// transaction has saved, not from the state before the commit.
            	return new WorkspaceRefreshAfterSave(r);
            }
        }, monitor);
        return (WorkspaceRefreshResult)finalResult;
    }

	@Override
	public WorkspaceRefreshResult unsetCurrentChangeSet(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle componentHandle, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		
		if (workspaceHandle == null || componentHandle==null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		// Streams are refused for the same reason as in setCurrentChangeSet.
		assertNotStream(workspaceHandle, Messages.getString("ScmService.26")); //$NON-NLS-1$
		assertAllPermissions(workspaceHandle, ""); // Any action will do //$NON-NLS-1$
		
        return (WorkspaceRefreshResult)runInTransaction(false, new ScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	// The currentState argument is not forwarded; the internal call always gets null
            	// here.
            	WorkspaceRefreshResult r = internal.unsetCurrentChangeSet(workspaceHandle, componentHandle, null, syncTimes, monitor);
            	return new WorkspaceRefreshAfterSave(r);
			}
        }, monitor);
	}
    
    @Override
    public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
        return modifyWorkspace(workspace, desiredName, IWorkspace.NAME_PROPERTY, syncTimes);
    }

    @Override
    public IWorkspace setWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName,
            final String propertyValue, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (propertyName == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A property name with leading or trailing whitespace is rejected instead of trimmed. For
        // example, " a" fails here even though its trimmed length is 1.
        if (propertyName.trim().length() != propertyName.length())
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.30"), //$NON-NLS-1$
                    propertyName)));
        // Names may be up to 128 characters; 129 is rejected.
        if (propertyName.length() > 128)
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.31"), //$NON-NLS-1$
                    propertyName)));
        // The empty check comes after the trim check, so a name made only of whitespace fails as
        // untrimmed, and only "" reaches this test. Its message is bound with the property value,
        // not the name.
        if (propertyName.length() == 0)
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.32"), //$NON-NLS-1$
                    propertyValue)));
        // Names starting with "scm" are rejected, so clients cannot set properties under that
        // prefix. The test is case sensitive.
        if (propertyName.startsWith("scm")) {
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.33"), //$NON-NLS-1$
                    propertyName)));
        }

        IWorkspace result = (IWorkspace)runInTransaction(false, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.setWorkspaceProperty(workspace, propertyName, propertyValue, syncTimes, monitor);
            }
        }, repoMonitor);
        return result;
    }

    @Override
    public IWorkspace removeWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (propertyName == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        IWorkspace result = (IWorkspace)runInTransaction(false, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.removeWorkspaceProperty(workspace, propertyName, syncTimes, monitor);
            }
        }, repoMonitor);
        return result;
    }
    
	public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace,
			CustomVisibility visibility,
			IAuditableHandle optionalContext,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        
        // The custom visibility is turned into a read scope here. The owner is passed as
        // NOOP_OWNER so that only the visibility changes.
        IReadScope scope = convertVisibilityToReadScope(visibility, optionalContext);
		return setWorkspaceOwnerAndVisibility(workspace, NOOP_OWNER, scope, syncTimes, monitor);
	}
    
    @Override
    public IWorkspace setWorkspaceCustomAttributes(final IWorkspaceHandle streamHandle, final IGenericAttributes attrs,
            final String[] attrToRemove, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        if (streamHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // At least one of attrs and attrToRemove must be given; either may be null when the other
        // is set.
        if (attrs == null && attrToRemove == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        checkSyncTimes(syncTimes);

        IWorkspace result = (IWorkspace)runInTransaction(false, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.setWorkspaceCustomAttributes(streamHandle, attrs, attrToRemove, syncTimes, monitor);
            }
        }, repoMonitor);
        return result;
    }

	/**
	 * Sets the owner and read access scope of the stream. This method resolves
	 * DEFAULT_VISIBILITY and NOOP_OWNER before applying the change.
	 */
	@Override
	public IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle streamHandle,
			IAuditableHandle newOwner,
			IReadScope newScope,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon)
			throws TeamRepositoryException {

	    // The stream is fetched in full before any sentinel is resolved, because both the
	    // NOOP_OWNER and the DEFAULT_VISIBILITY branches read the current owner and read scope
	    // from it.
	    if(streamHandle == null) throw new TeamRepositoryException(new IllegalArgumentException("Stream may not be null"));
	    
        checkSyncTimes(syncTimes);
        
        Workspace stream = (Workspace)getRepositoryItemServiceForScm().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);

        // Both sentinels are compared by reference, so only the exact NOOP_OWNER and
        // DEFAULT_VISIBILITY instances count as "no change"; when both are given the fetched
        // stream is returned unchanged and nothing is written.
        if (newOwner == IScmService.NOOP_OWNER && newScope == IScmService.DEFAULT_VISIBILITY) {
        	return stream;
        }
        
		IAuditableHandle finalNewOwner;
		IReadScope scopeValue;
        // With the owner kept, the current owner is carried forward so the internal call always
        // receives a concrete owner, never the NOOP_OWNER sentinel.
        if (newOwner == IScmService.NOOP_OWNER) {
        	finalNewOwner = stream.getOwner();
        	scopeValue = newScope;
        } else {
        	// A default scope depends on the kind of the new owner. A project area always gets a
        	// process area scope, while a team area or contributor keeps the existing scope only
        	// when the old owner was of the same kind.
        	if (newScope == IScmService.DEFAULT_VISIBILITY) {
        		if (newOwner instanceof IProjectAreaHandle) {
        			// Transition to a project area - process area scope
        			scopeValue = IReadScope.FACTORY.createProcessAreaScope();
        		} else if (newOwner instanceof ITeamAreaHandle) {
        			if (stream.getOwner() instanceof ITeamAreaHandle) {
        				scopeValue = stream.getReadScope(); // Transition between team areas - stay the same
        			} else {
        				scopeValue = IReadScope.FACTORY.createTeamAreaPrivateScope(); // Transition from anything else - private to that team area
        			}
        		} else if (newOwner instanceof IContributorHandle) {
        			if (stream.getOwner() instanceof IContributorHandle) {
        				scopeValue = stream.getReadScope(); // Transition between contributors - stay the same
        			} else {
        				scopeValue = IReadScope.FACTORY.createPrivateScope(); // Transition from anything else - private to that contributor
        			}
        		} else {
        			// Owners that are not a project area, team area or contributor have no default
        			// scope, so the call fails rather than guessing one.
        			throw new TeamRepositoryException(new IllegalArgumentException("Don't know how to find default visibility for "+newOwner.getClass().getName()));
        		}
            	finalNewOwner = newOwner;
        	} else {
            	finalNewOwner = newOwner;
        		scopeValue = newScope;
        	}
        }

        return internalSetWorkspaceOwnerAndVisibility(stream, finalNewOwner, scopeValue, syncTimes, mon);
	}

}
