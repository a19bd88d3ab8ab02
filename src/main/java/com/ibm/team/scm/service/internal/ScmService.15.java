package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.eclipse.osgi.util.NLS;

/**
 * This class implements the IScmService interface. The SCM Service can be used to 
 * retrieve information about changesets, workspaces, history and components
 *
 */
@SuppressWarnings("restriction") //$NON-NLS-1$
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {
    
    /**
     * Precedence, from highest: the server forcing none, then a component override, then the
     * server default, then DEFAULT. For example, with the server set to FORCE_NONE and the
     * component set to anything, the result is NONE. With the server UNDEFINED and the component
     * UNDEFINED, the result is DEFAULT.
     */
    public LineDelimiterHandling getLineDelimiterHandling(final IComponentHandle component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        LineDelimiterHandlingEnum serverLineDelimiterHandling = LineDelimiterHandlingEnum.getLineDelimiterHandling(getStringConfigProperty("server.default.line.delimiter.handling")); //$NON-NLS-1$
        LineDelimiterHandlingEnum componentLineDelimiterHandling = getProjectLineDelimiterHandling(component, monitor);
        // Compute the default
        LineDelimiterHandlingEnum useDelimiterHandling = LineDelimiterHandlingEnum.DEFAULT; 
        // Check the server to see if it is forcing none
    	if (serverLineDelimiterHandling == LineDelimiterHandlingEnum.FORCE_NONE) {
            useDelimiterHandling = LineDelimiterHandlingEnum.NONE;
    	// See if the componente has an override
        } else if (componentLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = componentLineDelimiterHandling;
        // Just take the server updated default value
        } else if (serverLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = serverLineDelimiterHandling;
        }
        // Only the enum index is carried back to the caller, stored as the flags of the result.
        LineDelimiterHandling ldh = ScmDto2Factory.eINSTANCE.createLineDelimiterHandling();
        ldh.setFlags(useDelimiterHandling.getEnumIndex());
    	return ldh;
    }

    /**
     * Every delegating method below follows the same pattern. Arguments are checked here, so bad
     * input fails with a TeamRepositoryException before any transaction starts. The call is then
     * forwarded to the internal service inside runInTransaction; true marks the transaction
     * read-only, and false is used for calls that write.
     */
    @Override
    public String validateModifiedChangesets(final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateModifiedChangesets(monitorHandle);
            }
        }, monitor);
        traceServiceResult("validateModifiedChangesets", result); //$NON-NLS-1$
        return result;
    }
    
    @Override
    public String validateWorkspace(IWorkspaceHandle workspace, final String owner, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (workspace == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
    	
        final IWorkspaceHandle workspaceClone = workspace;
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // This passes the outer monitor rather than monitorHandle, unlike
                // validateModifiedChangesets and validateChangeSet.
                return internal.validateWorkspace(workspaceClone, owner, monitor);
            }
        }, monitor);
        traceServiceResult("validateWorkspace", result); //$NON-NLS-1$
        return result;
    }

    @Override
    public String validateChangeSet(IChangeSet cs, IComponent component, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (cs == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("cs cannot be null")); //$NON-NLS-1$
    	if (component == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
    	
        final IChangeSet changesetClone = cs;
        final IComponent componentClone = component;
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateChangeSet(changesetClone, componentClone, monitorHandle);
            }
        }, monitor);
        traceServiceResult("validateChangeSet", result); //$NON-NLS-1$
        return result;
    }

    @Override
    public String validateHistory(IWorkspaceHandle workspace, final String owner, IComponent component, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (component == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
    	if (workspace == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$

        final IWorkspaceHandle workspaceClone = workspace;
        final IComponent componentClone = component;
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateHistory(workspaceClone, owner, componentClone, monitor);
            }
        }, monitor);
        traceServiceResult("validateHistory", result); //$NON-NLS-1$
        return result;
    }
    
    /**
     * Both parts of the identifier must be present, not only the identifier itself. The
     * transaction is given a null monitor even though a monitor is accepted as a parameter.
     */
    @Override
    public IVersionableHandle determineVersionableState(final IVersionableHandle versionable, final IVersionableIdentifier identifier, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (versionable == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
    	if (identifier == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("identifier cannot be null")); //$NON-NLS-1$
    	if (identifier.getShortVersionId() == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("identifier's version number cannot be null")); //$NON-NLS-1$
    	if (identifier.getLongVersionId() == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("identifier's repository id cannot be null")); //$NON-NLS-1$
    	
        return runInTransaction(true, new IScmRunnable<IVersionableHandle>() {
            @Override
            public IVersionableHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableState(versionable, identifier, monitorHandle);
            }
        }, null);
    }

    @Override
    public IVersionableHandle[] determineVersionableStates(final IVersionableHandle versionable, final String versionId, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (versionable == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
    	if (versionId == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("version id cannot be null")); //$NON-NLS-1$
    	
        return runInTransaction(true, new IScmRunnable<IVersionableHandle[]>() {
            @Override
            public IVersionableHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableStates(versionable, versionId, monitorHandle);
            }
        }, null);
    }

    @Override
    public IVersionableIdentifier[] getVersionableIdentifiers(final IVersionableHandle[] states, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (states == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("states cannot be null")); //$NON-NLS-1$
    	for (IVersionableHandle state : states) {
    		if (state == null)
    			throw new TeamRepositoryException(new IllegalArgumentException("states array cannot contain null elements")); //$NON-NLS-1$
    		if (!state.hasStateId())
    			throw new TeamRepositoryException(new IllegalArgumentException("states array must have elements with a state id")); //$NON-NLS-1$
    	}
    	
    	return runInTransaction(true, new IScmRunnable<IVersionableIdentifier[]>() {
            @Override
            public IVersionableIdentifier[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.getVersionableIdentifiers(states, monitor);
            }

        }, null);
    }	

	@Override
	public ICustomAttributeList[] fetchCustomAttributesForVersionable(final IVersionableHandle[] handles, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		// Unlike getVersionableIdentifiers, an empty array is rejected here as well as null. The
		// message mentions "states" even though the parameter is named handles.
		if (handles == null || handles.length < 1) 
			throw new TeamRepositoryException(new IllegalArgumentException("states cannot be null")); //$NON-NLS-1$
    	for (IVersionableHandle handle : handles) {
    		if (handle == null)
    			throw new TeamRepositoryException(new IllegalArgumentException("handles array cannot contain null elements")); //$NON-NLS-1$
    		if (!handle.hasStateId())
    			throw new TeamRepositoryException(new IllegalArgumentException("handles array must have elements with a state id")); //$NON-NLS-1$
    	}
    	
    	return runInTransaction(true, new IScmRunnable<ICustomAttributeList[]>() {
			@Override
			public ICustomAttributeList[] run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.fetchCustomAttributesForVersionable(handles, monitor);
			}		
    	}, repoMonitor);
	}

	@Override
	public ICustomAttributeList saveCustomAttributesForVersionable(final IVersionableHandle state, final ICustomAttributeList extAttrs, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		// The attribute list inside extAttrs must be non-null too. This is a write, so it runs in
		// a non-read-only transaction.
		if(state == null || extAttrs == null || extAttrs.getCustomAttributes() == null)
			throw new TeamRepositoryException(new IllegalArgumentException("One of the input parameter is null or invalid")); //$NON-NLS-1$ 
    		
		return runInTransaction(false, new IScmRunnable<ICustomAttributeList>() {
			@Override
			public ICustomAttributeList run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.saveCustomAttributesForVersionable(state, extAttrs, monitor);
			}		
		}, repoMonitor);
	}

	@Override
	public IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace, final IComponentHandle[] parentComponents, final IRepositoryProgressMonitorHandle repoMonitor)
			throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
		
		return runInTransaction(true, new IScmRunnable<IComponentHierarchyResult>() {
			@Override
			public IComponentHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentHierarchy(workspace, parentComponents, repoMonitor);
			}
		}, repoMonitor);
	}

	@Override
	public IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace,
			final IComponentHandle parentComponent, 
			final IComponentHandle[] subcomponentsToAdd,
			final IComponentHandle[] subcomponentsToRemove,
			final IChangeSetHandle changeSet,
			final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, 
			final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
		if (parentComponent == null)
			throw new TeamRepositoryException(new IllegalArgumentException("parentComponent cannot be null")); //$NON-NLS-1$
		if (subcomponentsToAdd == null)
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToAdd cannot be null")); //$NON-NLS-1$
		if (subcomponentsToRemove == null)
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToRemove cannot be null")); //$NON-NLS-1$
		// The sync times are checked and the target is rejected if it is a stream before the write
		// transaction starts. The change set, the current state and the sync times themselves may
		// be null as far as the code here checks.
		checkSyncTimes(syncTimes);
		assertNotStream(workspace, Messages.getString("ScmService.44")); //$NON-NLS-1$
		
		return runInTransaction(false, new IScmRunnable<IComponentHierarchyUpdateResult>() {
			@Override
			public IComponentHierarchyUpdateResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.updateSubcomponentData(workspace, parentComponent, subcomponentsToAdd, subcomponentsToRemove, changeSet, currentState, syncTimes, repoMonitor);
			}
		}, repoMonitor);
	}	

	@Override
	public IBaselineHierarchyResult getBaselineHierarchy(final IBaselineHandle baselineHandle, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		// TODO - all of this parameter validation needs to be in one place so that it is done in only one
		// obvious place
		if (baselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException("baselineHandle cannot be null")); //$NON-NLS-1$
		
		return runInTransaction(true, new IScmRunnable<IBaselineHierarchyResult>() {
			@Override
			public IBaselineHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getBaselineHierarchy(baselineHandle, repoMonitor);
			}
		}, repoMonitor);
	}	

	/**
	 * The seed must be a stream, or an exception naming it is thrown. Naming and scope come from
	 * the process configuration only when the stream is owned by a process area; otherwise the
	 * default proposal with flags 0 is returned.
	 */
	@Override
	public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		final IWorkspace workspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(seedStream, IRepositoryItemService.COMPLETE);
		if (!workspace.isStream())
			throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmService.42"), workspace.getName())); //$NON-NLS-1$
		final NewWorkspaceConfigurationData result = ScmDto2Factory.eINSTANCE.createNewWorkspaceConfigurationData();
		result.setStream(seedStream);
		result.setProposedName(NLS.bind(Messages.getString("ScmService.43"), workspace.getName())); //$NON-NLS-1$
		result.setFlags(0);
		IAuditableHandle owner = workspace.getOwner();
		if (!(owner instanceof IProcessAreaHandle))
			return result;
		IProcessArea processArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess = ((IProcessServerService)getService(IProcessServerService.class)).getServerProcess(processArea);
		IProcessConfigurationData configData = serverProcess.getProjectConfigurationData("com.ibm.team.scm.service.newWorkspaceConfigurationData"); //$NON-NLS-1$
		if (configData == null)
			return result;
		// Every matching element is applied in turn, so when several are present the last one that
		// sets a value wins.
		for (IProcessConfigurationElement configurationElement : configData.getElements()) {
			if (!"newWorkspaceConfigurationData".equals(configurationElement.getName())) //$NON-NLS-1$
				continue;
			String namePattern = configurationElement.getAttribute("namePattern"); //$NON-NLS-1$
			if (namePattern != null && namePattern.length() > 0) {
				// A name pattern with no placeholders becomes the proposed name as it stands.
				String proposedName = namePattern.replace("${stream-name}", workspace.getName()); //$NON-NLS-1$
				if (namePattern.indexOf("${user-id}") != -1) { //$NON-NLS-1$
    				// If the contributor can't be fetched, the exception is swallowed, and the
    				// ${user-id} placeholder is left unreplaced in the proposed name.
    				try {
    					IContributor contributor = (IContributor)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(getAuthenticatedContributor(), new String[] {IContributor.USERID_PROPERTY});
    					proposedName = proposedName.replace("${user-id}", contributor.getUserId()); //$NON-NLS-1$
    				} catch (TeamRepositoryException ex) {
    				}
				}
				result.setProposedName(proposedName);
			}
			// handle the scope
			String readScope = configurationElement.getAttribute("readScope"); //$NON-NLS-1$
			// Only "public", "private" and "project" change the flags; any other value leaves the
			// previous flags in place. Only "project" also sets a read context, the project area
			// of the owning process area.
			if (readScope != null && readScope.length() > 0) {
				if (readScope.equals("public")) { //$NON-NLS-1$
					result.setFlags(3);
				} else if (readScope.equals("private")) { //$NON-NLS-1$
					result.setFlags(1);
				} else if (readScope.equals("project")) { //$NON-NLS-1$
					result.setFlags(5);
					result.setReadContext(processArea.getProjectArea());
				}
			}
		}
		return result;
	}

	/**
	 * Conflicts on subcomponent data files are resolved here instead of being left to the caller.
	 * Resolutions are collected in one read-only transaction, each is applied in its own write
	 * transaction, and the refresh result is recomputed only when at least one resolution ran. The
	 * report passed in is changed in place: handled conflicts are removed and its refresh result
	 * may be replaced.
	 */
	private void resolveSubcomponentConflicts(final IWorkspaceHandle workspace, final WorkspaceUpdateReportResult updateReport, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		final UpdateReport acceptUpdateReport = (UpdateReport) updateReport.getReport();
		// collect resolutions for conflicts on subcomponent data files and drop those conflicts from the report
		Collection<IScmTransactionContextRunnable<?>> resolutionActions = runInTransaction(true, new IScmTransactionContextRunnable<Collection<IScmTransactionContextRunnable<?>>>() {
			@Override
			public Collection<IScmTransactionContextRunnable<?>> run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				Collection<IScmTransactionContextRunnable<?>> resolutionActions = NewCollection.arrayList();
				Iterator<IItemConflictReport> conflictsIterator = acceptUpdateReport.conflicts().iterator();
				while (conflictsIterator.hasNext()) {
					IItemConflictReport conflict = conflictsIterator.next();
					IScmTransactionContextRunnable<?> action = SubcomponentUtils.resolveIfSubcomponentDataFile(workspace, conflict, acceptUpdateReport, rtc);
					if (action != null) {
						resolutionActions.add(action);
						// The conflict is removed through the iterator so the report keeps only
						// conflicts that still need the caller's attention. Removing through the
						// collection while iterating would break the iteration.
						conflictsIterator.remove();
					}
				}
				return resolutionActions;
			}
		}, monitor);
		// Each resolution commits in a separate write transaction, so a failure part way leaves
		// the earlier resolutions applied, with their conflicts already gone from the report.
		for (IScmTransactionContextRunnable<?> action : resolutionActions) {
			runInTransaction(false, action, monitor);
		}
		// refresh the components of the original result once resolutions have been applied
		if (!resolutionActions.isEmpty()) {
			WorkspaceRefreshResult newRefreshResult = runInTransaction(true, new IScmTransactionContextRunnable<WorkspaceRefreshResult>() {
				@Override
				public WorkspaceRefreshResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
					WorkspaceRefreshResult acceptRefreshResult = updateReport.getRefreshResult();
					List<IComponentHandle> componentFilter = NewCollection.arrayList();
					for (ComponentInfo info : acceptRefreshResult.getComponents()) {
						componentFilter.add(info.getComponent());
					}
					return WorkspaceUtils.refresh(workspace, null, componentFilter, true, rtc);
				}
			}, monitor);
			updateReport.setRefreshResult(newRefreshResult);
		}
	}

	/**
	 * The Boolean result is auto-unboxed on return, so a null from the internal call would throw a
	 * NullPointerException.
	 */
	@Override
	public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Boolean finalResult = runInTransaction(true, new IScmRunnable<Boolean>() {
			@Override
			public Boolean run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.isHierarchicalComponentsEnabled(monitorHandle);
			}
		}, monitor);
		return finalResult;
	}

}
