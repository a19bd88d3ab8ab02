package com.ibm.team.scm.service.internal;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.BaselineSetFlags;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("restriction")
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService 
{	
	@Override
	public WorkspaceItemListResult createBaselineSet2(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle[] excludedComponents, final String name, final String comment, int flags,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// All argument checks run before any transaction or process work starts, so bad input
		// fails without touching the repository.
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (excludedComponents == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Every element must be non-null. An empty array is accepted and means no components are
		// excluded.
		for (int i = 0; i < excludedComponents.length; i++)
		{
			if (excludedComponents[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (name == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (comment == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		BaselineSetFlags.isValid(flags);
		checkSyncTimes(syncTimes);

		// A one-element array lets the anonymous runnable hand its result back out, because a
		// local captured by an inner class must be effectively final and cannot be reassigned.
		final WorkspaceItemListResult[] finalResult = new WorkspaceItemListResult[1];
		final IRepositoryProgressMonitorHandle repoMonitor = monitor;

		// Nothing runs here. The block is only handed to the advisable operation below, which
		// executes it after process checks. If the operation does not run the block, the method
		// returns null.
		RepositoryRunnable block = new RepositoryRunnable()
		{
			@Override
			public Object run(IProgressMonitor iProgressMonitor) throws TeamRepositoryException
			{

				// Runs in a writing transaction (the first argument is false, unlike the read-only
				// lookups below). The result is wrapped so the caller receives the item currents
				// as they stand after the save, not as they stood inside the transaction.
				finalResult[0] = (WorkspaceItemListResult) runInTransaction(false, new IScmRunnable()
				{
					@Override
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
					{
						WorkspaceItemListResult result = internal.createBaselineSet2(workspaceHandle, excludedComponents,
																						name, comment, flags,
																						currentState, syncTimes, monitor);
						return new ItemListCurrentsResultAfterSave(result);
					}
				}, repoMonitor);
				return null;
			}
		};
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IRepositoryItemService itemService = getRepositoryItemServiceForScm();
		IScmQueryService queryService = (IScmQueryService) getService(IScmQueryService.class);
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		// The workspace is fetched completely before the operation is built because both the
		// stream test and the process override need the full item. The null check above guarantees
		// a handle is present.
		IWorkspace targetWorkspace = (IWorkspace) itemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		ModifyStreamOperationData opData = null;
		// Stream operation data is built only for streams, so that process advice sees the new
		// baseline set's name. For a plain workspace, opData stays null.
		if (targetWorkspace.isStream())
		{
			opData = new ModifyStreamOperationData(targetWorkspace, 8);
			opData.setAddedBaselineSetName(name);
		}
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService,
							queryService, authenticatedContributor, "com.ibm.team.scm.server.modifyStream", opData, //$NON-NLS-1$
							targetWorkspace);
		operation.setAction(new String[] {"modify/stream/snapshots"}); //$NON-NLS-1$
		operation.setBlock(block);
		// The ownership override is installed before processExec so that the process checks run
		// with it in place.
		operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, targetWorkspace, authenticatedContributor));
		// This runs the process checks and then the block. Any exception from either propagates
		// before finalResult is read.
		operation.processExec(false, null);
		
		return finalResult[0];
	}
	
	// Maps the boolean option to baseline set flags and delegates to createBaselineSet2.
	public WorkspaceItemListResult createBaselineSet(IWorkspaceHandle workspaceHandle,
			IComponentHandle[] excludedComponents, String name, String comment, boolean createNewBaselines,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// With true, flag value 1 is passed; with false, 0, meaning no flags. For example,
		// createBaselineSet(..., true, ...) calls createBaselineSet2 with flags = 1.
		int flags = createNewBaselines ? 1 : 0;

		return createBaselineSet2(workspaceHandle, excludedComponents, name, comment, flags, currentState, syncTimes, monitor);
	}
	
	@Override
	public IFolderHandle configurationRootFolderHandle(final ServiceConfigurationProvider configProvider, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// A provider must be both non-null and pass checkValidity. The null test comes first, so
		// checkValidity never sees null.
		if (configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		// Read-only transaction. The lookup is delegated to the internal service, and its handle
		// is returned as-is.
		IFolderHandle root = (IFolderHandle) runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				IFolderHandle result = internal.configurationRootFolderHandle(configProvider, syncTimes, monitor);
				return result;
			}
		}, monitor);
		return root;
	}

	@Override
	public IAncestorReport[] configurationLocateAncestors(final ServiceConfigurationProvider configProvider, final IVersionableHandle[] versionableItemHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Every handle must be non-null, while an empty array is accepted and passed through
		// as-is.
		if (versionableItemHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < versionableItemHandles.length; i++)
		{
			if (versionableItemHandles[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				IAncestorReport[] result = internal.configurationLocateAncestors(configProvider, versionableItemHandles,
						syncTimes, monitor);
				return result;
			}
		}, monitor);

		return (IAncestorReport[]) finalResult;
	}

	@Override
	public IAncestorReport[] configurationFindByName(final ServiceConfigurationProvider configurationProvider, final String exactName, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException
	{
		if (configurationProvider == null)
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// An empty name is rejected as well as null, so a lookup never runs with "".
		if (exactName == null || exactName.equals(""))
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		IAncestorReport[] finalResult = (IAncestorReport[]) runInTransaction(true, new IScmRunnable<IAncestorReport[]>()
		{
			@Override
			public IAncestorReport[] run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				IAncestorReport[] result = internal.configurationFindByName(configurationProvider, exactName, syncTimes, monitor);
				return result;
			}
		}, monitorFor);

		return finalResult;
	}

	@Override
	public IComponentizedAncestorList[] workspaceFindVersionablesByName(final IWorkspaceHandle workspace, final String exactName, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor)
			throws TeamRepositoryException
	{
		if (workspace == null)
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// As with configurationFindByName, both a null and an empty name are rejected before the
		// transaction.
		if (exactName == null || exactName.equals(""))
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		return (IComponentizedAncestorList[]) runInTransaction(true,
				new IScmRunnable<IComponentizedAncestorList[]>() {
				@Override
				public IComponentizedAncestorList[] run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException
					{
						return internal.workspaceFindVersionablesByName(workspace, exactName, syncTimes, monitor);
					}
				}, monitorFor);
	}
	
	@Override
	public IVersionableHandle configurationResolvePath(final ServiceConfigurationProvider configProvider, final IFolderHandle folderHandle, final String[] nameSegments, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (folderHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (nameSegments == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < nameSegments.length; i++) {
			String s = nameSegments[i];
			// Each path segment must be 1 to 250 characters long. Both an empty string and a
			// 251-character segment are rejected, along with null. An empty nameSegments array
			// passes this loop.
			if (s == null || s.length() < 1 || s.length() > 250)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				IVersionableHandle result = internal.configurationResolvePath(configProvider, folderHandle, nameSegments, syncTimes, monitor);
				return result;
			}
		}, monitor);

		return (IVersionableHandle) finalResult;
	}

	@Override
	public boolean isAvailable(final ServiceHistoryProvider historyProvider, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.isAvailable(historyProvider, syncTimes, monitor);
			}
		}, monitor);

		// Unboxing the Boolean here means a null result from the internal service would throw
		// NullPointerException.
		return (Boolean) finalResult;
	}

	@Override
	public ChangeHistoryHandle previousHistory(final ServiceHistoryProvider historyProvider, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.previousHistory(historyProvider, syncTimes, monitor);
			}
		}, monitor);

		return (ChangeHistoryHandle)finalResult;
	}

	@Override
	public EraDescriptor getChangeHistoryDescriptor(final ServiceHistoryProvider historyProvider, final boolean requireStateHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		// Read-only transaction. The generic runnable type lets the cast match the descriptor
		// returned by the internal service.
		EraDescriptor finalResult = (EraDescriptor) runInTransaction(true, new IScmRunnable<EraDescriptor>()
		{
			@Override
			public EraDescriptor run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.getChangeHistoryDescriptor(historyProvider, requireStateHandles, syncTimes, monitor);
			}
		}, monitorFor);
		return finalResult;
	}

	@Override
	public EraDescriptor[] getChangeHistoryDescriptors(final ServiceHistoryProvider historyProvider, final int numberOfChangeSets, final boolean requireStateHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		// numberOfChangeSets is passed on without a range check in this method.
		EraDescriptor[] finalResult = (EraDescriptor[]) runInTransaction(true, new IScmRunnable<EraDescriptor[]>()
		{
			@Override
			public EraDescriptor[] run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.getChangeHistoryDescriptors(historyProvider, numberOfChangeSets, requireStateHandles, syncTimes, monitor);
			}
		}, monitorFor);
		return finalResult;
	}

	@Override
	public IChangeHistorySyncReport compareBaselines(final IBaselineHandle baselineHandle, final IBaselineHandle otherBaselineHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Both baselines must be non-null before they are compared.
		if (baselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (otherBaselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				IChangeHistorySyncReport result = internal.compareBaselines(baselineHandle, otherBaselineHandle, syncTimes, monitor);
				return result;
			}
		}, monitor);

		return (IChangeHistorySyncReport) finalResult;
	}

	@Override
	public IChangeHistorySyncReport compareChangeHistories(final ServiceHistoryProvider localHistoryProvider, final ServiceHistoryProvider remoteHistoryProvider, final RemoteRepoDescriptor remoteRepoDescriptor, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Both history providers are validated. The remote repository descriptor is not checked
		// here and is passed through unchanged.
		if (localHistoryProvider == null || !checkValidity(localHistoryProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (remoteHistoryProvider == null || !checkValidity(remoteHistoryProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				IChangeHistorySyncReport result = internal.compareChangeHistories(localHistoryProvider, remoteHistoryProvider, remoteRepoDescriptor, syncTimes, monitorHandle);
				return result;
			}
		}, monitor);
		return (IChangeHistorySyncReport) finalResult;
	}

	@Override
	public ChangeHistoryEntry[] getHistoryForVersionable(final ServiceHistoryProvider historyProvider, final IVersionableHandle versionableHandle, final int limit, final boolean examineEras, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Restricts the transaction modes this call may run in.
		checkValidTransaction(3);

		// The transaction-mode check comes first, so a call made in a disallowed mode fails before
		// its arguments are even looked at.
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		// A limit of zero or less is rejected. For example, limit = 0 fails here, while limit = 1
		// reaches the transaction.
		if (limit <= 0)
			throw new IllegalArgumentException();
		checkSyncTimes(syncTimes);

		ChangeHistoryEntry[] finalResult = (ChangeHistoryEntry[]) runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				ChangeHistoryEntry[] result = internal.getHistoryForVersionable(historyProvider, versionableHandle, limit, examineEras, syncTimes, monitor);
				return result;
			}
		}, monitor);

		return finalResult;
	}
	
	@Override
	public IChangeHistorySyncReport compareWorkspaceToBaseline(final IWorkspaceHandle workspace, final IBaselineHandle baseline, 
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// The workspace and the baseline are both required. Either one being null fails with the
		// same exception.
		if (workspace == null || baseline == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		// The license assertion comes after argument checks and before the transaction, so a
		// missing license stops the call without opening one.
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.compareWorkspaceToBaseline(workspace, baseline, syncTimes, monitor);
			}
		}, monitor);
		return (IChangeHistorySyncReport) finalResult;
	}
	
	@Override
	public WorkspaceUpdateReportResult suspend(final IWorkspaceHandle workspace, final IChangeSetHandle[] changeSets, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		if (workspace == null || changeSets == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		// The stream check and the ownership-or-admin check both run before the change sets are
		// validated, so a caller without rights is refused even when the input is malformed.
		assertNotStream(workspace, Messages.getString("ScmService.22")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspace);
		
		Set suspendedChangeSetIds = new HashSet();
		for (int i = 0; i < changeSets.length; i++) {
			// A null element fails here, inside the duplicate scan, after the ownership checks
			// have already passed.
			if (changeSets[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			// Set.add returns false for an item ID already seen, so listing the same change set
			// twice fails the whole call before any transaction starts. For example, IDs {a, b, a}
			// fail on the third element.
			if (!suspendedChangeSetIds.add(changeSets[i].getItemId())) {
				throw new TeamRepositoryException(Messages.getString("ScmService.23"));
			}
		}

		// Suspending writes, so this transaction is not read-only. The report is rebuilt after
		// save so that it reflects the persisted workspace state.
		Object result = runInTransaction(false, new ScmRunnable() {

			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
				WorkspaceUpdateReportResult result = internal.suspend(workspace, changeSets, currentState, syncTimes, monitor);
				return getUpdateReportAfterSave(result, workspace, false);
			}
			
		}, monitor); 
		
		return (WorkspaceUpdateReportResult)result;
	}
	
	@Override
	public IChangeSetHandle[] getSuspended(final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		checkSyncTimes(syncTimes);
		// Needs no arguments beyond the sync times. The lookup runs in a read-only transaction.
		Object result = runInTransaction(true, new IScmRunnable() {

			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.getSuspended(syncTimes, null);
			}
			
		}, monitor); 
		
		return (IChangeSetHandle[]) result;
	}

}
