/*
 * Resolves which process area governs an SCM item, and runs process advisors around SCM
 * operations. The getProcessArea overloads walk from a workspace, component, change set, baseline,
 * snapshot or component owner record to the owning process area handle. They return null where no
 * area applies or where the item can't be read. The string constants and compute*ActionPaths build
 * slash-separated action paths such as modify/stream/deliver/changesets, of the kind passed as the
 * actions arrays to runAdvisorsFor and processExec. Those two methods build a
 * ServerAdvisableOperation, attach the runnable block and run it with processExec.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class ProcessUtils {
	/**
	 * Returned as is by computeReplicationActionPaths, so every caller receives this same array
	 * instance.
	 */
	private static final String[] REPLICATE=	new String[]{"replicate"};

	private static final String SEP="/"; //$NON-NLS-1$
	
	private static final String ACTION_PREFIX_MODIFY="modify"; //$NON-NLS-1$
	private static final String ACTION_PREFIX_STREAM="stream"; //$NON-NLS-1$
	private static final String ACTION_PREFIX_COMPONENT="component"; //$NON-NLS-1$

	public static final String CREATE_ACTION = "create"; //$NON-NLS-1$
	public static final String SAVE_ACTION="save"; //$NON-NLS-1$
	public static final String DELETE_ACTION="delete"; //$NON-NLS-1$
	
	/**
	 * Paths are joined with SEP; for example DELETE_STREAM is "modify/stream/delete" and
	 * CREATE_COMPONENT is "modify/component/create".
	 */
	public static final String DELETE_STREAM=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_STREAM+SEP+DELETE_ACTION;
	public static final String CREATE_STREAM=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_STREAM+SEP+CREATE_ACTION;
	public static final String DELETE_COMPONENT=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_COMPONENT+SEP+DELETE_ACTION;
	public static final String CREATE_COMPONENT=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_COMPONENT+SEP+CREATE_ACTION;
	public static final String SET_ITEM_PERMISSIONS_IN_COMPONENT=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_COMPONENT+SEP+"itemPermissions"; //$NON-NLS-1$

	//
	// Stream actions
	//
	public static final String MOD_COMPONENTS_STREAM=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_STREAM+SEP+"components"; //$NON-NLS-1$
	/**
	 * Nested under the components path, for example "modify/stream/components/add".
	 */
	public static final String MOD_COMPONENTS_ADD_STREAM=MOD_COMPONENTS_STREAM+SEP+"add"; //$NON-NLS-1$
	public static final String MOD_COMPONENTS_REMOVE_STREAM=MOD_COMPONENTS_STREAM+SEP+"remove"; //$NON-NLS-1$
	public static final String MOD_COMPONENTS_REPLACE_STREAM=MOD_COMPONENTS_STREAM+SEP+"replace"; //$NON-NLS-1$

	public static final String MOD_BASELINESET_STREAM=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_STREAM+SEP+"snapshots"; //$NON-NLS-1$
	
	/**
	 * Unlike the paths above, these two are single segments without the modify prefix.
	 */
	public static final String CREATE_WORKSPACE = "createWorkspace";
	public static final String CREATE_PERSONAL_COMPONENT = "createComponent";
	
	
	/**
	 * LOCK_NORMAL expands to "modify/stream/locks/manage" and LOCK_DESTROY to
	 * "modify/stream/locks/destroy".
	 */
	public static final String LOCK_PREFIX=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_STREAM+SEP+"locks"; //$NON-NLS-1$
	public static final String LOCK_NORMAL=LOCK_PREFIX+"/manage"; //$NON-NLS-1$
	public static final String LOCK_DESTROY=LOCK_PREFIX+"/destroy"; //$NON-NLS-1$

	public static final String CHANGESET_COMMENT="comment"; //$NON-NLS-1$
	public static final String CHANGESET_WORKITEM_LINKS="workitemlinks"; //$NON-NLS-1$

	/**
	 * Plain holder with public fields and no behaviour, grouping accept and deliver flow entries,
	 * current flows, components and per-component current flows.
	 */
	public static class FlowArgument {
		public IFlowEntry[] acceptFlows;
		public IFlowEntry[] deliverFlows;
		public CurrentFlows currentFlows;
		public IComponentHandle[] components;
		public CurrentFlows[] componentCurrentFlows;
	}
	

	/**
	 * No-op block that returns null; the target-area runAdvisorsFor substitutes it when no
	 * runnable is given, so the operation always has a block to execute.
	 */
	public static final RepositoryRunnable EMPTY_BLOCK = new RepositoryRunnable() {

		@Override
		public Object run(IProgressMonitor monitor)
				throws TeamRepositoryException {
			return null;
		}
	};

	public static final String ID_PERMISSION_DENIED_PROBLEM="com.ibm.team.process.internal.permissionDenied"; //$NON-NLS-1$
	/**
	 * Fetches the complete item state for the handle through the repository item service.
	 */
	public static IProcessArea getProcessArea(IProcessAreaHandle owner, IRepositoryItemService itemService) throws TeamRepositoryException {
		return (IProcessArea) itemService.fetchItem(owner, IRepositoryItemService.COMPLETE);
	}
	
	public static IProcessArea getProcessArea(IWorkspace workspace, IRepositoryItemService itemService) throws TeamRepositoryException {
		IAuditableHandle owner = workspace.getOwner();
		// Only an owner that is a process area handle yields an area; any other kind of owner
		// gives null.
		if (owner instanceof IProcessAreaHandle) {
			return getProcessArea((IProcessAreaHandle) owner, itemService);
		}
		return null;
	}

	public static IProcessAreaHandle getProcessArea(IComponentHandle component, ScmTransactionContext rtc) throws TeamRepositoryException {
		// Wraps the transaction context in an item provider, so fetches during resolution go
		// through the current transaction.
		STCItemProvider stcProvider= new STCItemProvider(rtc);
		return getProcessArea(component, stcProvider);
	}
	/**
	 * Returns the process areas of the components that own the given versionable state.
	 * @param versionableHandle
	 * @param rtc
	 * @return A collection of Process Area Handles for that versionable.
	 * @throws TeamRepositoryException
	 */
	public static Collection<IProcessAreaHandle> getProcessAreas(IVersionableHandle versionableHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
		// Ordered by item id, so several components governed by the same process area collapse
		// into one entry.
		Set<IProcessAreaHandle> result=new TreeSet<IProcessAreaHandle>(ItemUtil.itemIdComparator);
		Collection<IComponentHandle> components = getOwnerComponents(versionableHandle, rtc);
		STCItemProvider stcProvider= new STCItemProvider(rtc);
		for (IComponentHandle comp : components) {
			result.add(getProcessArea(comp, stcProvider));
		}
		return result;
	}
	public static Collection<IComponentHandle> getOwnerComponents(IVersionableHandle versionableHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
		// The component lookup is keyed by state id, so a null handle or one without a state id is
		// rejected with a TeamRepositoryException wrapping IllegalArgumentException.
		if (versionableHandle==null || !versionableHandle.hasStateId())
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Change sets that the transaction has modified or made non-current are handed to the
		// mediator through PendingChangesCollector, so the lookup can take this transaction's
		// pending changes into account.
		Map /*<UUID,IChangeSetHandle>*/ modifiedItems = rtc.getModifiedItems(IChangeSet.ITEM_TYPE);
		Map/*<UUID,IChangeSetHandle>*/ newNoncurrentStates = rtc.getNonCurrentStatesInTransaction(IChangeSet.ITEM_TYPE);
		Map/*<UUID,Collection<IComponentHandle>>*/ mappings = rtc.getScmMediator().getComponentsForStates(Collections.singletonList(versionableHandle), new PendingChangesCollector(IChangeSet.ITEM_TYPE, modifiedItems, newNoncurrentStates));
		// Returns null when the mapping has no entry for this state id.
		return (Collection<IComponentHandle>) mappings.get(versionableHandle.getStateId());
	}
	
	/**
	 * Dispatches on the item's type and returns the governing area handle, or null when the item
	 * has none, can't be read or is not found.
	 */
	public static IProcessAreaHandle getProcessArea(IManagedItemHandle item, ItemProvider provider) throws TeamRepositoryException {
		if (item==null) throw new TeamRepositoryException(new IllegalArgumentException());
		// An already-fetched process area is returned unchanged; a bare area handle is fetched
		// through the provider.
		if (item instanceof IProcessArea) return (IProcessAreaHandle) item;
		if (item instanceof IProcessAreaHandle) return (IProcessAreaHandle) provider.fetchItem(item, null);
		
		IItemType itemType=item.getItemType();
		if (itemType.isUnmanaged())
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Rejects any item outside the com.ibm.team.scm namespace, and any item that is neither
		// auditable nor simple.
		if ((!item.isAuditable() && !item.isSimple()) || !itemType.getNamespaceURI().equals("com.ibm.team.scm")) //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException());	
		IManagedItem managed = null;
		// A permission failure or a missing item yields null instead of an exception.
		try {
			managed = provider.fetchItem(item, null);
		} catch (PermissionDeniedException e) {
			return null;
		} catch (ItemNotFoundException e) {
			return null;
		}
		if (itemType.equals(IWorkspace.ITEM_TYPE)) {
			return getProcessArea((Workspace) managed);
		} else if (itemType.equals(IComponent.ITEM_TYPE)) {
			return getProcessArea((Component) managed, provider);
		} else if (itemType.equals(IChangeSet.ITEM_TYPE)) {
			// Change sets and baselines are resolved through the component they belong to.
			Component c=(Component) provider.fetchItem(((IChangeSet)managed).getComponent(), null);
			return getProcessArea(c, provider);
		} else if (itemType.equals(IBaseline.ITEM_TYPE)) {
			Component c=(Component) provider.fetchItem(((IBaseline)managed).getComponent(), null);
		return getProcessArea(c, provider);
		} else if (itemType.equals(IBaselineSet.ITEM_TYPE)) {
			// Snapshots are resolved through their owning workspace; a read or not-found failure
			// on that workspace yields null.
			IBaselineSet managed2= (IBaselineSet) managed;
			IWorkspaceHandle ws=managed2.getOwner();
			try {
				Workspace owningWorkspace = (Workspace) provider.fetchItem(ws, null);
				return getProcessArea(owningWorkspace);
			} catch (PermissionDeniedException e) {
				return null;
			} catch (ItemNotFoundException e) {
				return null;
			}
		} else {
			// The remaining types are told apart by their EMF class.
			EClass clazz=((EObject)managed).eClass();
			if (clazz.equals(ScmPackage.eINSTANCE.getChangeHistory())) {
				Component c=(Component) provider.fetchItem(((ChangeHistory)managed).getComponent(), null);
				return getProcessArea(c, provider);
			} else if (clazz.equals(ScmPackage.eINSTANCE.getConfiguration())) {
				// Configurations, contributor SCM records and contributors have no governing area;
				// any unmatched class also falls through to null.
				return null;
			} else if (clazz.equals(ScmPackage.eINSTANCE.getComponentOwner())) {
				return getProcessArea((ComponentOwner) managed, provider);
			} else if (clazz.equals(ScmPackage.eINSTANCE.getComponentEntry())) {
				// A component entry resolves through the workspace that holds it, with the same
				// null result on read or not-found failures.
				try {
					Workspace owningWorkspace=(Workspace) provider.fetchItem(((ComponentEntry)managed).getWorkspace(), null);
					return getProcessArea(owningWorkspace);
				} catch (PermissionDeniedException e) {
					return null;
				} catch (ItemNotFoundException e) {
					return null;
				}
			} else if (clazz.equals(ScmPackage.eINSTANCE.getContributorSCMRecord())) {
				return null;
			} else if (clazz.equals(RepositoryPackage.eINSTANCE.getContributor())) {
				return null;
			}
		}
		return null;
	}

	private static IProcessAreaHandle getProcessArea(Component component, ItemProvider provider) throws TeamRepositoryException {
		try {
			// Looks up the component's owner record. Read or not-found failures, including those
			// raised while fetching the record below, yield null on this path.
			ComponentOwnerHandle o=provider.getOwnerRecord(component, null);
			return getProcessArea(o, provider);
		} catch (PermissionDeniedException e) {
			return null;
		} catch (ItemNotFoundException e) {
			return null;
		}
	}

	private static IProcessAreaHandle getProcessArea(ComponentOwnerHandle ownerRecordHandle, ItemProvider provider) throws TeamRepositoryException {
		// Exceptions from this fetch propagate when a ComponentOwner reaches here directly from
		// the dispatcher; on the component path they are caught by the caller.
		ComponentOwner ownerRecord=(ComponentOwner) provider.fetchItem(ownerRecordHandle, null);
		IAuditableHandle owner=ownerRecord.getOwner();
		// A contributor-owned component is governed by its custom read context, unless the read
		// permission mode is 2, which gives null.
		if (owner instanceof IContributorHandle) {
			if (ownerRecord.getReadPermissionMode() != 2)
				return getProcessArea(ownerRecord.getCustomContext());
			else
				return null;
		} else {
			// Any non-contributor owner is taken to be a process area handle.
			return (IProcessAreaHandle) owner;
		}
	}

	private static IProcessAreaHandle getProcessArea(Workspace workspace) {
		// A stream's owner is its area; other workspaces follow the same custom-context rule as
		// contributor-owned components.
		if (workspace.isStream())
			return (IProcessAreaHandle) workspace.getOwner();
		if (workspace.getReadPermissionMode()!=2) {
			UUID customContext = workspace.getCustomContext();
			return getProcessArea(customContext);
		}
		return null;	
	}

	private static IProcessAreaHandle getProcessArea(UUID customContext) {
		// The custom context id is treated as a project area id; null or CUSTOM_PRIVATE yields
		// null. The handle is built with a null state id, so it names the item rather than a
		// particular state.
		if (customContext!=null && !customContext.equals(ReadAccessUtils.CUSTOM_PRIVATE)) {
			return (IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(customContext,null);
		}
		return null;
	}


	/**
	 * For example, (true, true) gives ["modify/stream/deliver/changesets",
	 * "modify/stream/deliver/baselines"], and (false, false) gives an empty array.
	 */
	public static String[] computeDeliverActionPaths(boolean changeSets, boolean baselines) {
		ArrayList<String> actionPaths =new ArrayList<String>();
		String actionPrefix=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_STREAM+SEP+"deliver"; //$NON-NLS-1$
		if (changeSets) 
			actionPaths.add(actionPrefix+SEP+"changesets"); //$NON-NLS-1$
		if (baselines) 
			actionPaths.add(actionPrefix+SEP+"baselines"); //$NON-NLS-1$
		return actionPaths.toArray(new String[actionPaths.size()]);
	}

	/**
	 * For example, "name" gives ["modify/stream/attributes/name"]; a null attrName concatenates to
	 * ".../attributes/null".
	 */
	public static String[] computeStreamAttributeActionPaths(String attrName) {
		ArrayList<String> actionPaths =new ArrayList<String>();
		String actionPrefix=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_STREAM;
		actionPaths.add(actionPrefix+SEP+"attributes"+SEP+attrName); //$NON-NLS-1$
		return actionPaths.toArray(new String[actionPaths.size()]);
	}

	/**
	 * Same shape as the stream version under the component prefix, for example
	 * ["modify/component/attributes/name"].
	 */
	public static String[] computeComponentAttributeActionPaths(String attrName) {
		ArrayList<String> actionPaths =new ArrayList<String>();
		String actionPrefix=ACTION_PREFIX_MODIFY+SEP+ACTION_PREFIX_COMPONENT;
		actionPaths.add(actionPrefix+SEP+"attributes"+SEP+attrName); //$NON-NLS-1$
		return actionPaths.toArray(new String[actionPaths.size()]);
	}
	
	public static String[] computeReplicationActionPaths() {
		return REPLICATE;
	}

	/**
	 * Runs advisors against the area governing the workspace. When none is found, it returns at
	 * once and toRun is not executed either.
	 */
	public static void runAdvisorsFor(String opName,
			Workspace workspace, Object processData, RepositoryRunnable toRun,			
			ScmTransactionContext rtc) throws TeamRepositoryException {
		IProcessAreaHandle h = getProcessArea(workspace, new STCItemProvider(rtc));
		if (h==null) return;
		// Fetches the latest state of the area so the operation sees current process
		// configuration.
		IProcessArea processArea = (IProcessArea) rtc.fetchLatest(h);
		// No action paths or process override are set here, and the query service is passed as
		// null.
		ServerAdvisableOperation op = new ServerAdvisableOperation(rtc.getServiceCalled(),
				rtc.service(IProcessServerService.class),
				rtc.repositoryItemService(),

				// no query service
				null,
				rtc.getLoggedInContributor(),
				opName,
				processData,
				processArea);
		op.setBlock(toRun);
		// Executes the advisors and the block through the operation.
		op.processExec();
	}

	/**
	 * Targets the given area tgt and item directly, with no area lookup, so the block is always
	 * executed through the operation.
	 */
	public static void runAdvisorsFor(String opName,
			IProcessArea src, IProcessArea tgt, IItem item, Object processData, RepositoryRunnable toRun,			
			ScmTransactionContext rtc) throws TeamRepositoryException {
		ServerAdvisableOperation op = new ServerAdvisableOperation(rtc.getServiceCalled(),
				rtc.service(IProcessServerService.class),
				rtc.repositoryItemService(),

				// no query service
				null,
				rtc.getLoggedInContributor(),
				opName,
				tgt,item,processData);
		op.setBlock(toRun==null ? EMPTY_BLOCK : toRun);
		op.processExec();
	}

	/**
	 * Like the first overload, but it takes its services from the called service, sets explicit
	 * action paths and installs a workspace-ownership override. It also skips the block entirely
	 * when the workspace has no governing area.
	 */
	public static void runAdvisorsFor(String opName,String [] actions,
			Workspace workspace, Object processData, RepositoryRunnable toRun,			
			ScmTransactionContext rtc) throws TeamRepositoryException {
		IProcessAreaHandle h = getProcessArea(workspace, new STCItemProvider(rtc));
		if (h==null) return;
		IProcessArea processArea = (IProcessArea) rtc.fetchLatest(h);
		
		IProcessServerService processService = rtc.getServiceCalled().getService(IProcessServerService.class);
		IRepositoryItemService itemService = rtc.getServiceCalled().getRepositoryItemServiceForScm();
		IContributorHandle authenticatedContributor = rtc.getServiceCalled().getAuthenticatedContributor();
		IScmQueryService queryService = rtc.getServiceCalled().getService(IScmQueryService.class);
		
		ServerAdvisableOperation op = new ServerAdvisableOperation(rtc.getServiceCalled(),
				processService,
				itemService,
				queryService,
				authenticatedContributor,
				opName,
				processData,
				processArea);
		op.setBlock(toRun);
		op.setAction(actions);
		// The override receives the called service cast to AbstractScmService, the workspace and
		// the authenticated contributor.
		op.setProcessOverride(new WorkspaceOwnershipProcessOverride(
					(AbstractScmService) rtc.getServiceCalled(), workspace, authenticatedContributor, false));
		op.processExec();
	}

	/**
	 * Fetches the complete target item, configures the operation and returns the report from
	 * processExec; the preview flag is passed through.
	 */
	public static IOperationReport processExec(IAbstractScmService scmService, IItemHandle targetHandle,
				IProcessArea newArea, String operationId, String [] actions, String[] targetActions,
				Object opData, ProcessOverride override, RepositoryRunnable processBlock,
				IProcessServerService processService, IRepositoryItemService itemService, IScmQueryService queryService, IContributorHandle authenticatedContributor, boolean preview) throws TeamRepositoryException {
		IItem target = itemService.fetchItem(targetHandle,IRepositoryItemService.COMPLETE);
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(scmService,
				processService,
				itemService,
				queryService,
				authenticatedContributor,
				operationId,
				opData,
				target);
		operation.setBlock(processBlock);
		operation.setAction(actions);
		operation.setProcessOverride(override);
		// The secondary area and its action paths are set only when newArea is non-null, so
		// targetActions is ignored otherwise.
		if (newArea!=null){
			operation.setSecondaryProcessAreas(new IProcessArea[]{newArea});
			operation.setSecondaryActionPaths(targetActions);
		}
		return operation.processExec(preview, null);
	}

}
