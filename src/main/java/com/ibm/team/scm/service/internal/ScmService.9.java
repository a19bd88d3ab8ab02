package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.internal.process.StreamComponentChanges;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

	public IVersionable[] configurationFetch(final ServiceConfigurationProvider configProvider,final IVersionableHandle[] versionableItemHandles, final String[] properties, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		if(versionableItemHandles == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		// Caps one request at 2048 handles; 2049 or more are rejected before any transaction
		// starts.
		if(versionableItemHandles.length > 2048) { String msg = "Item handle array cannot exceed %s elements.";  //$NON-NLS-1$
		throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048))); } 
		for(int i=0; i < versionableItemHandles.length; i++) { if(versionableItemHandles[i] == null) { throw new TeamRepositoryException(new IllegalArgumentException()); } }
		checkSyncTimes(syncTimes);

		// Read-only transaction; all argument checks above run first, so invalid input never opens
		// one.
		Object finalResult  = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IVersionable[] result = (IVersionable[]) internal.configurationFetch(configProvider, 
						versionableItemHandles, properties, syncTimes, monitor);
				return result;
			}

		}, monitor);
		return (IVersionable[]) finalResult;	
	}

	public ComponentizedFetchResult[] configurationBatchFetch(final ServiceConfigurationProvider[] configProviders,
			final ComponentizedFetchParameter[] toFetch, final String[] properties,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException
	{
		if(configProviders == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for(ServiceConfigurationProvider config : configProviders) {
			if(config == null || !checkValidity(config)) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}

		if(toFetch == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// Providers and fetch parameters are paired by index, so both arrays must have the same
		// length.
		if(toFetch.length != configProviders.length)
			throw new TeamRepositoryException(new IllegalArgumentException());

		int totalSize = 0;
		for(ComponentizedFetchParameter parm : toFetch) {
			if(parm == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			List handles = parm.getHandles();
			for(Object h : handles) {
				if(h == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
				// Handle lists are untyped, so each element is checked to be a versionable handle
				// before the inner service casts it.
				if(!(h instanceof IVersionableHandle))
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
			totalSize += handles.size();
		}

		// The 2048 cap applies to the sum over all parameters: for example, two parameters of 1500
		// handles each total 3000 and are rejected, even though each alone is within the limit.
		if(totalSize > 2048) {
			String msg = "Item handle array cannot exceed %s elements.";  //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
		}

		checkSyncTimes(syncTimes);

		return (ComponentizedFetchResult[]) runInTransaction(true, new AbstractScmService.IScmRunnable<ComponentizedFetchResult[]>() {
			public ComponentizedFetchResult[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.configurationBatchFetch(configProviders, toFetch, properties, syncTimes, monitor);
			}

		}, monitor);
	}


	public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(final IWorkspaceHandle workspace,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if(workspace == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		checkSyncTimes(syncTimes);

		return (ComponentizedFolderEntryReport[]) runInTransaction(true, new AbstractScmService.IScmRunnable<ComponentizedFolderEntryReport[]>() {
			public ComponentizedFolderEntryReport[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
						return internal.configurationBatchChildEntriesForRoot(workspace, syncTimes, monitor);
					}

				}, monitor);
	}

	public IFolder configurationRootFolder(final ServiceConfigurationProvider configProvider,
			final String[] properties, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if(configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		IFolder root = (IFolder) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IFolder result = (IFolder) internal.configurationRootFolder(configProvider, 
						properties, syncTimes, monitor);
				return result;
			}
		}, monitor);
		return root;
	}

	public IAncestorReport[] configurationDetermineAncestorsInHistory(
			final ServiceConfigurationProvider configProvider, final IVersionableHandle[] versionableItemHandles,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		// This call accepts only providers whose configuration is null; a provider carrying a
		// configuration is rejected as an argument error.
		if(configProvider == null || !checkValidity(configProvider) || ((ConfigurationProvider)configProvider).getConfiguration() != null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if(versionableItemHandles == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		// Same 2048 cap as the other fetches, but the message here comes from the localized
		// bundle.
		if(versionableItemHandles.length > 2048 ) 
		{ throw new TeamRepositoryException(
				NLS.bind(Messages.getString("ScmService.45"), 2048), new IllegalArgumentException()); } //$NON-NLS-1$
		for(int i=0; i < versionableItemHandles.length; i++) { if(versionableItemHandles[i] == null) { throw new TeamRepositoryException(new IllegalArgumentException()); } }
		checkSyncTimes(syncTimes);
		Object finalResult  = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IAncestorReport[] result = (IAncestorReport[]) internal.configurationDetermineAncestorsInHistory(configProvider, 
						versionableItemHandles, syncTimes, monitor);
				return result;
			}

		}, monitor);
		return (IAncestorReport[]) finalResult;	
	}

	/**
	 * Providers of any other implementation are rejected without a license check; for a
	 * ConfigurationProvider the read-access license is asserted before validity is checked, so a
	 * missing license raises rather than returning false.
	 */
	private boolean checkValidity(ServiceConfigurationProvider configProvider) throws TeamRepositoryException {

		if(!(configProvider instanceof ConfigurationProvider))
			return false;
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((ConfigurationProvider)configProvider).isValid();
	}

	/**
	 * Same rule as the configuration-provider check, applied to history providers.
	 */
	private boolean checkValidity(ServiceHistoryProvider historyProvider) throws TeamRepositoryException {

		if(!(historyProvider instanceof HistoryProvider))
			return false;
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((HistoryProvider)historyProvider).isValid();
	}

	public ChangeHistoryEntry[] getRelatedChangeEntries(final ServiceHistoryProvider historyProvider, final IChangeSetHandle cs, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(cs == null) { 
			throw new TeamRepositoryException(new IllegalArgumentException()); 
		}

		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ChangeHistoryEntry[] result = (ChangeHistoryEntry[]) internal.getRelatedChangeEntries(historyProvider, cs, syncTimes, monitor);
				return result;
			}

		}, monitor);
		return (ChangeHistoryEntry[]) finalResult;
	}

	//stream operations
	
	public WorkspaceUpdateReportResult addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, boolean produceDetailedReport, WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		// The single-component helpers all build one descriptor and delegate, so the
		// one-operation-per-component and seed rules in updateComponents2 apply to them too; none
		// names a remote repository.
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}

	public WorkspaceUpdateReportResult replaceComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, IContextHandle seed, boolean produceDetailedReports,
														boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.replaceComponent(component, seed, produceDetailedReports);
		// Replace is the only single-component helper that passes the caller's force flag; the
		// others always pass false.
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, force, currentState, syncTimes, monitor);
	}
	
	public WorkspaceUpdateReportResult addComponentFromWorkspace(IWorkspaceHandle workspaceHandle, IComponentHandle component, IWorkspaceHandle sourceWorkspace,
			boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, sourceWorkspace, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}
	
	public WorkspaceUpdateReportResult addComponentFromBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle component, IBaselineHandle baseline, boolean produceDetailedReport,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, baseline, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}
	
	public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, boolean produceDetailedReport,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.dropComponent(component, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}
	
	public WorkspaceUpdateReportResult updateComponents2(final IWorkspaceHandle workspaceHandle, final RemoteRepoDescriptor remoteDescriptor, final IComponentOpDescriptor[] componentOperations,
			final boolean createBackupBaselines, final boolean force, WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		if(workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		if(componentOperations == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		Set<UUID> components = new HashSet<UUID>(componentOperations.length); //hash of all components
		
		boolean remove = false;
		boolean add = false;
		boolean replace = false;

		//simple test to only allow 1 operation per component and not have the same seed as the target workspace
		for(int i = 0; i < componentOperations.length; ++i)
		{
			IComponentOpDescriptor op = componentOperations[i];
			if(op == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			
			// Each component may appear in at most one operation; a second operation on the same
			// item id is rejected before any permission check or transaction runs.
			if(!components.add(op.getComponent().getItemId()))
				throw new TeamRepositoryException(new IllegalArgumentException("Cannot have 2 operations on 1 component"));
			
			// kinds: 1 = add, 2 = drop, 3 = replace
			switch(op.getKind())
			{
			case 1:
				add = true;
				// For an add the seed may be null, and a null seed passes this check; a seed equal
				// to the target workspace is rejected.
				if(workspaceHandle.sameItemId(op.getReplaceOrAddSeed()))
					throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
				break;
			case 2:
				remove = true;
				// A drop carries no seed; any seed on a drop operation is rejected rather than
				// ignored.
				if(op.getReplaceOrAddSeed() != null)
					throw new TeamRepositoryException(new IllegalArgumentException("Drop does not need a seed"));
				break;
			case 3:
				replace = true;
				// Replace needs a seed, and the seed must not be the workspace being changed.
				if(op.getReplaceOrAddSeed() == null)
					throw new TeamRepositoryException(new IllegalArgumentException("Replace operations require a seed"));
				if(op.getReplaceOrAddSeed().sameItemId(workspaceHandle))
					throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
				break;
			default:
				throw new TeamRepositoryException(new IllegalArgumentException("unknown component operation"));
			}
		}
		
		components = null; //enable for garbage collection
		
		checkSyncTimes(syncTimes);
		
		// Actions are listed in remove, add, replace order, one entry per operation kind present;
		// at most three are needed.
		List<String> actions = new ArrayList<String>(3);
		if(remove)
			actions.add("modify/stream/components/remove"); //$NON-NLS-1$
		if(add)
			actions.add("modify/stream/components/add"); //$NON-NLS-1$
		if(replace)
			actions.add("modify/stream/components/replace"); //$NON-NLS-1$
		
		// The full workspace item is fetched to learn whether the target is a stream, which
		// decides whether operation data goes to the permission check.
		IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		String[] action = (String[]) actions.toArray(new String[0]);
		ModifyStreamOperationData opData = null;
		if(targetWorkspace.isStream()) {
			opData = new ModifyStreamOperationData(workspaceHandle, 4);
			opData.addChange(new StreamComponentChanges(remoteDescriptor, componentOperations));
		}
		// All needed actions are asserted together before any work starts, so a caller lacking one
		// permission gets no partial change; stream targets also pass the operation data with the
		// requested component changes.
		assertAllPermissions(workspaceHandle, action, opData); //require all to avoid partial processing.
		
		LiveDataCollection supplements = null;
		// Replication is negotiated only when a remote descriptor is given and passes the
		// descriptor check; otherwise no supplements are passed and the transaction runs with
		// local data alone.
		if(remoteDescriptor != null && checkDescriptor(remoteDescriptor))
		{
			UpdateComponentsOperationDescriptor op = ScmDtoFactory.eINSTANCE.createUpdateComponentsOperationDescriptor();
			op.getComponentOperations().addAll(Arrays.asList(componentOperations));
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor); 	
		}
		
		// Runs as a writing transaction; the inner call gets a null refresh state and its result
		// is turned into the report after save.
		WorkspaceUpdateReportResult result = (WorkspaceUpdateReportResult) runInTransaction(false, new ScmRunnable(){
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				WorkspaceUpdateReportResult response = internal.updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, createBackupBaselines, force, null, syncTimes, monitor);
				return getUpdateReportAfterSave(response, workspaceHandle, false);
			}
		}, supplements, defaultValidator, monitor);

		return result;
	}

	public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		// This entry point always asks for backup baselines.
		return updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, true, force, currentState, syncTimes, monitor);
	}
	
	public PastComponent[] getPastComponents(final IWorkspaceHandle workspaceHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				PastComponent[] result = (PastComponent[]) internal.getPastComponents(workspaceHandle, syncTimes, monitor);
				return result;
			}
		}, monitor);
		
		return (PastComponent[]) finalResult;
	}

	/**
	 * {@inheritDoc}
	 */
	public HistoricBasis[] getComponentHistory(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final long start, final long max, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(componentHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Start is a zero-based offset and may be 0; max must allow at least one entry.
		if(start < 0)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(max < 1)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				HistoricBasis[] result = (HistoricBasis[]) internal.getComponentHistory(workspaceHandle, componentHandle, start, max, syncTimes, monitor);
				return result;
			}
		}, monitor);
		
		return (HistoricBasis[]) finalResult;
	}

}
