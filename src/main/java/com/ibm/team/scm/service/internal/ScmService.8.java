package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.StreamFlowChange;
import com.ibm.team.scm.service.internal.process.StreamPropertyChange;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

	/**
	 * Validates the new owner and scope of a stream or workspace, checks the permissions,
	 * and then applies the change through setWorkspaceOwnerAndVisibility in a transaction.
	 * @param stream			stream or workspace to change
	 * @param newOwner			new owner of stream
	 * @param newScope			new scope of stream
	 * @param syncTimes			synchronization times for optimistic lock on affected repository items
	 * @param mon				progress monitor to use for reporting progress, or <code>null</code>
	 * @return <code>stream</code> as updated with the owner/visibility change; or <code>stream</code> unchanged if no change is being made
	 * @throws TeamRepositoryException if the owner or scope is invalid, or the change is not permitted
	 */
	private IWorkspace internalSetWorkspaceOwnerAndVisibility(IWorkspace stream, IAuditableHandle newOwner,
			IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException
	{
		/* Validate scopes */
		if (stream.isStream())
		{
			// Streams must be owned by a process area; the workspace branch below demands a
			// contributor owner instead.
			if (!(newOwner instanceof IProcessAreaHandle))
				throw new TeamRepositoryException(new IllegalArgumentException("Stream may only have process area owners, not: " + newScope.getClass().getName()));
		}
		else
		{
			if (!(newOwner instanceof IContributorHandle))
				throw new TeamRepositoryException(new IllegalArgumentException("Workspace may only have contributor owners, not: " + newScope.getClass().getName()));
		}
		// Each owner kind accepts only certain scope kinds, and anything else is rejected before
		// any permission check or write happens.
		if (newOwner instanceof IProjectAreaHandle)
		{
			// The scope object passed in is mutated to point at the new owner, so the caller's
			// scope instance changes as a side effect.
			if (newScope instanceof IProcessAreaScope)
				((ProcessAreaScope) newScope).setProcessArea(newOwner);
			else if (newScope instanceof AccessGroupScope)
				;
			else
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope for Project Area owner: " + newScope.getClass().getName()));
		}
		else if (newOwner instanceof ITeamAreaHandle)
		{
			if (newScope instanceof IProcessAreaScope)
				((ProcessAreaScope) newScope).setProcessArea(newOwner);
			else if (newScope instanceof ITeamAreaPrivateScope)
				((TeamAreaPrivateScope) newScope).setTeamArea(newOwner);
			else if (newScope instanceof AccessGroupScope)
				;
			else
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope for Team Area owner: " + newScope.getClass().getName()));
		}
		else if (newOwner instanceof IContributorHandle)
		{
			if (newScope instanceof IPublicScope)
				((PublicScope) newScope).setOwner(newOwner);
			else if (newScope instanceof IPrivateScope)
				;
			else if (newScope instanceof AccessGroupScope)
				;
			else if (newScope instanceof IContributorDeferringScope)
			{
				// A contributor-deferring scope is accepted only when it defers to a project area.
				IAuditableHandle scope =  ((IContributorDeferringScope) newScope).getScope();
				if (scope instanceof IProjectAreaHandle)
					;
				else
					throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope target for IContributorDeferringScope: " + newScope.getClass().getName()));
			}
			else
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope for Contributor owner: " + newScope.getClass().getName()));
		}
		else
			throw new TeamRepositoryException(new IllegalArgumentException("Owner must be a project area or team area, not a: " + newOwner.getClass().getName()));

		// Checks that the referenced item still exists. A missing item is reported as an invalid
		// argument rather than as not-found.
		if (newScope instanceof IContributorDeferringScope)
		{
			IAuditableHandle scope = ((IContributorDeferringScope) newScope).getScope();
			try
			{
				getRepositoryItemServiceForScm().fetchItem(scope, IRepositoryItemService.COMPLETE);
			}
			catch (ItemNotFoundException e)
			{
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope target for IContributorDeferringScope", e));
			}
		}
		else if (newScope instanceof IAccessGroupScope)
		{
			IAccessGroupService accessGroupService = (IAccessGroupService)getService(IAccessGroupService.class);
			// A null result from the lookup means the access group id does not resolve, and that
			// is rejected.
			if (accessGroupService.getAccessGroupForGroupContextId(((IAccessGroupScope)newScope).getAccessGroupId()) == null)
			{
				throw new TeamRepositoryException(new IllegalArgumentException("Access group not found for IAccessGroupScope" ));
			}
		}


		/* Return unchanged if neither owner nor scope changes */
		IAuditableHandle currentOwner = (IAuditableHandle) getRepositoryItemServiceForScm().fetchItem(stream.getOwner(), IRepositoryItemService.COMPLETE);
		// When neither owner nor scope differs, the stream comes back as given, with no permission
		// check and no transaction.
		if (newOwner.sameItemId(currentOwner) && ReadScopeUtils.equals(stream.getReadScope(), newScope))
			return stream;

		ModifyStreamOperationData opData = null;
		if (stream.isStream())
		{
			// Stream data is only built for streams; for workspaces opData stays null. Each change
			// is recorded only if that property actually differs.
			opData = new ModifyStreamOperationData(stream, 4);
			if (!newOwner.sameItemId(currentOwner))
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.owner", currentOwner, newOwner));
			if (!ReadScopeUtils.equals(stream.getReadScope(), newScope))
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.visibility", stream.getReadScope(), newScope));
		}

		IProcessArea targetArea;
		String[] sourceActionsIds;
		String[] targetActionsIds;
		ProcessOverride override;
		if (newOwner instanceof IProcessAreaHandle)
		{
			// Stream
			targetArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(newOwner, IRepositoryItemService.COMPLETE);
			// The owner is unchanged, so this is only a visibility change. Only the owner
			// attribute action is checked on the stream, and nothing is checked on a target area.
			if (currentOwner.sameItemId(targetArea))
			{
				/* Just an in-place scope change */
				targetArea = null;
				// Only the first computed action path is used here, while the workspace branch
				// below passes all of them.
				sourceActionsIds = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0] };
				targetActionsIds = new String[0];
			}
			else
			{
				// When the owner moves, "create" permission is asserted on the new area first. The
				// stream then needs both the owner attribute action and "delete" in its current
				// area.
				assertAllPermissions(targetArea, null, "com.ibm.team.scm.server.modifyStream", new String[] { "modify/stream/create" }, new String[0], opData, null);
				sourceActionsIds = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0], "modify/stream/delete" };
				targetActionsIds = new String[] { };
				// targetArea is cleared because the target check has already run, so the check
				// below covers the stream alone.
				targetArea = null;
			}
			override = null;
		}
		else
		{
			// Workspace
			targetArea = null;
			sourceActionsIds = ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY);
			targetActionsIds = new String[] { };
			// For workspaces, permission is decided through an ownership override built for the
			// authenticated contributor.
			override = new WorkspaceOwnershipProcessOverride(this, stream, getAuthenticatedContributor());
		}

		// All checks run before the transaction, so a refused change never writes.
		assertAllPermissions(stream, targetArea, "com.ibm.team.scm.server.modifyStream", sourceActionsIds, targetActionsIds, opData, override);
		IWorkspace updatedItem = (IWorkspace) runInTransaction(false, new IScmRunnable()
		{
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				// The actual write goes through the internal service inside a non-read-only
				// transaction.
				return new ItemCurrentAfterSave(internal.setWorkspaceOwnerAndVisibility(stream, newOwner, newScope, syncTimes, monitorHandle));
			}
		}, mon);

		return updatedItem;
	}

	public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// The monitor argument is not passed on; modifyWorkspace runs its transaction with a null
		// monitor.
		return modifyWorkspace(workspace, desiredDescription, IWorkspace.DESCRIPTION_PROPERTY, syncTimes);
	}

	public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspaceHandle, IAuditableHandle desiredOwner,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (desiredOwner == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// Changing only the owner also resets visibility to DEFAULT_VISIBILITY.
		return setWorkspaceOwnerAndVisibility(workspaceHandle, desiredOwner, DEFAULT_VISIBILITY, syncTimes, monitor);
	}

	private IWorkspace modifyWorkspace(IWorkspaceHandle workspaceHandle, final Object newValue, final String attributeName, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException
	{
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// Only the description may be set to null; a null name or flow argument is rejected.
		if (newValue == null && !attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY))
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

		ModifyStreamOperationData opData = null;
		if (targetWorkspace.isStream())
		{
			opData = new ModifyStreamOperationData(workspaceHandle, 4);
			if (attributeName.equals(IWorkspace.NAME_PROPERTY))
			{
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.name", targetWorkspace.getName(), newValue));
			}
			else if (attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY))
			{
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.description", targetWorkspace.getDescription(), newValue));
			}
			else if (attributeName.equals(Workspace.FLOWS_PROPERTY))
			{
				// For the flows attribute, newValue must be a ProcessUtils.FlowArgument, or the
				// cast fails.
				opData.addChange(new StreamFlowChange((ProcessUtils.FlowArgument) newValue));
			}
		}
		// Permission is derived from the attribute name, before the transaction starts.
		assertAllPermissions(workspaceHandle, ProcessUtils.computeStreamAttributeActionPaths(attributeName), opData);

		IWorkspace updatedItem = (IWorkspace) runInTransaction(false, new IScmRunnable()
		{
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				IWorkspace response;
                if (attributeName.equals(IWorkspace.NAME_PROPERTY))
                {
                	response =  internal.setWorkspaceName(workspaceHandle, (String)newValue, syncTimes, null);
                }
                else if (attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY))
                {
                    response = internal.setWorkspaceDescription(workspaceHandle, (String)newValue, syncTimes, null);
                }
                else if (attributeName.equals(Workspace.FLOWS_PROPERTY))
                {
                	ProcessUtils.FlowArgument arg = (ProcessUtils.FlowArgument) newValue;
                    response = internal.setWorkspaceFlows(workspaceHandle, arg.acceptFlows, arg.deliverFlows, arg.currentFlows, arg.components, arg.componentCurrentFlows, syncTimes, null);
                }
                else
                {
                	// An attribute with no matching setter passes the checks above, but fails
                	// inside the transaction after being logged.
                	InternalRepositoryException ire = new InternalRepositoryException("Undefined attribute: " + attributeName);
                    getLog().error(LogMessageUtil.getIREMessage(), ire);
                    throw ire;
                }
                return new ItemCurrentAfterSave(response);
			}
		}, null);

		return updatedItem;
	}

	public void removeBaselineSet(IWorkspaceHandle workspaceHandle, final IBaselineSetHandle baselineSet,
			 final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null || baselineSet == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		// If the workspace is gone, only the snapshot's creator or an admin may
		// remove it; otherwise the permissions of the workspace are checked.
		IWorkspace ws = null;
		try
		{
			// A missing workspace is swallowed here so that ws stays null and selects the
			// creator-or-admin path below.
			ws = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		}
		catch (ItemNotFoundException e)
		{
		}
		if (ws == null)
		{
			// workspace is gone; we only can proceed if we're the creator
			IBaselineSet bs = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSet, IRepositoryItemService.COMPLETE);
			// The creator of the snapshot may remove it from a deleted workspace. Anyone else must
			// belong to JazzAdmins, or the assertion throws.
			if (getAuthenticatedContributor().sameItemId(bs.getCreator()))
			{
				// go ahead
			}
			else
			{
				getPermissionService().assertPermissionWithMessage("JazzAdmins",
	            					Messages.getString("ScmService.37"));
			}
		}
		else
		{
			// For an existing workspace, the "delete" snapshot action is checked on the workspace
			// under the ownership override.
			WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspaceHandle, getAuthenticatedContributor());
			assertAllPermissions(workspaceHandle, null, "com.ibm.team.scm.server.modifySnapshot", new String[] { "delete" },
			        new String[] { }, null, override);
		}

		runInTransaction(false, new IScmRunnable()
		{
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
        		internal.removeBaselineSet(workspaceHandle, baselineSet, syncTimes, monitorHandle);
        		return null;
        	}
         }, monitor);
	}

	public IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle handle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (handle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		checkSyncTimes(syncTimes);

		// The first argument true makes this a read-only transaction.
		IBaselineSetHandle[] result = (IBaselineSetHandle[]) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IBaselineSetHandle[] result = internal.getBaselineSets(handle, syncTimes, monitorHandle);
				return result;
			}
		}, monitor);
		return result;
}

	/**
	 * Add the specified baseline set to the set of baseline sets associated with the specified workspace,
	 * after checking the permissions on the baseline set's current owner and on the new owner.
	 *
	 * @param workspaceHandle The workspace to add the baseline set to
	 * @param baselineSetHandle The IBaselineSet to add
	 * @param syncTimes A non-null array of ISynchronizationTimes
	 * @param repoMonitor May be <code>null</code> if unused.
	 * @return The resulting IBaselineSet
	 *
	 * @throws TeamRepositoryException if an argument is <code>null</code> or the change is not permitted
	 */
	public IBaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle,
			final IBaselineSetHandle baselineSetHandle,  final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null || baselineSetHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		final IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		final IWorkspace newOwner = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

        // Check permissions.  This has to be done "by hand" because an
        // ownership check is needed on 'currentOwner' and/or 'newOwner'
        // when they are workspaces.

        // sourceArea is the stream whose permissions are checked before
        // the operation runs, or null if no such check is done.
        IWorkspaceHandle sourceArea = null;
        // targetArea is the owner of currentOwner when both are streams,
        // otherwise null.
        IProcessArea targetArea = null;
        // Action ids checked in sourceArea
        String[] sourceActionsIds = new String[] { "modify/stream/snapshots" };
        // Action ids checked in targetArea
        String[] targetActionsIds = new String[] { "modify/stream/snapshots" };
		IWorkspace currentOwner = null;
		try
		{
			// Not-found is swallowed so that a baseline set whose owning workspace is gone takes
			// the creator-or-admin path.
			currentOwner = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(baselineSet.getOwner(), IRepositoryItemService.COMPLETE);
		}
		catch (ItemNotFoundException e)
		{
		}
		if (currentOwner == null)
		{
			// workspace is gone; we only can proceed if we're the creator
			if (getAuthenticatedContributor().sameItemId(baselineSet.getCreator()))
			{
				// go ahead
			}
			else
			{
				getPermissionService().assertPermissionWithMessage("JazzAdmins",
	            					Messages.getString("ScmService.34"));
			}
		}
		else
		{
			// Stream to stream: the snapshots action is checked on the new stream and on the
			// process area that owns the current stream.
			if (currentOwner.isStream() && newOwner.isStream())
			{
				// stream to stream: check the new stream against the current stream's owner
				sourceArea = workspaceHandle;
				targetArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(currentOwner.getOwner(), IRepositoryItemService.COMPLETE);
			}
			else if (currentOwner.isStream() && !newOwner.isStream())
			{
				// moving from stream to workspace; we have to check both
				WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor());
				// validateAndThrow enforces ownership of the new workspace before the source
				// stream is checked.
				override.validateAndThrow();

				sourceArea = currentOwner;
			}
			else if (!currentOwner.isStream() && newOwner.isStream())
			{
				// adding from workspace to stream
				WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor());
				// The current workspace's ownership is validated, and then the snapshots action is
				// checked on the new stream only.
				override.validateAndThrow();

				sourceArea = newOwner;
			}
			else
			{
				// workspace to workspace; we have to check both
				WorkspaceOwnershipProcessOverride override1 = new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor());
				// Workspace to workspace leaves sourceArea null, so only the two ownership checks
				// apply and assertAllPermissions is skipped.
				override1.validateAndThrow();
				WorkspaceOwnershipProcessOverride override2 = new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor());
				override2.validateAndThrow();
			}
			// assertAllPermissions runs only when one of the branches above chose a stream to
			// check.
			if (sourceArea != null)
				assertAllPermissions(sourceArea, targetArea, "com.ibm.team.scm.server.modifyStream",
						sourceActionsIds, targetActionsIds, null, null);
		}

		// A one-element array carries the result out of the anonymous runnable, which cannot
		// assign a local variable.
		final IBaselineSet[] finalResult = new IBaselineSet[1];
		RepositoryRunnable block = new RepositoryRunnable()
		{
			public Object run(IProgressMonitor monitor) throws TeamRepositoryException
			{
				// The transaction runs only when the advisable operation executes this block,
				// after its own process checks.
				finalResult[0] = (IBaselineSet) runInTransaction(false, new IScmRunnable()
				{
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
					{
						IBaselineSet result = internal.addBaselineSet(workspaceHandle, baselineSetHandle, syncTimes, monitorHandle);
						return new ItemCurrentAfterSave(result);
					}
				}, repoMonitor);
				return null;
			}
		};
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IRepositoryItemService itemService = getRepositoryItemServiceForScm();
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		ModifyStreamOperationData opData = null;
		// Stream operation data records the added snapshot's name; for workspaces opData stays
		// null.
		if (newOwner.isStream())
		{
			opData = new ModifyStreamOperationData(newOwner, 8);
			opData.setAddedBaselineSetName(baselineSet.getName());
		}
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, (IScmQueryService) getService(IScmQueryService.class), authenticatedContributor,
        		  "com.ibm.team.scm.server.modifyStream", opData, newOwner);
        operation.setAction(new String[] { "modify/stream/snapshots" });
        operation.setBlock(block);
        // The operation is also checked against the new owner with a workspace ownership override,
        // on top of the checks above.
        operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, newOwner, authenticatedContributor));
        operation.processExec(false, null);

        // This returns whatever the block stored. It stays null if the block did not run.
        return finalResult[0];
	}

	public IVersionable fetchState(final IVersionableHandle itemStateHandle, final String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IVersionable result = (IVersionable) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				IVersionable result = internal.fetchState(itemStateHandle, properties, monitorHandle);
				return result;
			}
		}, monitor);
		return result;
	}

	public IVersionable[] fetchStates(IVersionableHandle[] itemStateHandles, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Unlike the other methods, this one throws an unchecked IllegalArgumentException, and it
		// also rejects an empty array.
		if (itemStateHandles == null || itemStateHandles.length == 0) {
			throw new IllegalArgumentException("State handles should not be null or empty");			//$NON-NLS-1$
		}

		// This reads directly through the item service, without a transaction wrapper.
		return getScmItemService().fetchStates(itemStateHandles, properties);
	}

}
