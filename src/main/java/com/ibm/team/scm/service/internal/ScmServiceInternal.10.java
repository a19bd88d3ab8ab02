package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EClass;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

  private final ScmTransactionContext rtc;

  public IAncestorReport[] locateAncestors(ConfigurationHandle configHandle, IVersionableHandle[] versionableItemHandles) throws TeamRepositoryException {
    // The cast goes through Object because the helper's declared return type is not directly
    // castable to IAncestorReport[].
    return (IAncestorReport[]) (Object) ConfigurationUtils.basicLocateAncestors(configHandle, versionableItemHandles, rtc);
  }

  public ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baselineHandle) throws TeamRepositoryException {
    // Read access is checked on the baseline itself before the overload resolves its
    // configuration.
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
    return retrieveConfigHandleFromBaseline(baselineHandle, rtc);
  }

  public ConfigurationHandle retrieveConfigHandleFromWorkspace(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle) throws TeamRepositoryException {
    return WorkspaceUtils.retrieveConfigHandle(workspaceHandle, componentHandle, rtc);
  }

  /**
   * This utility API combines the two steps of "locate item versions" and "fetch items' current
   * states" into one operation, optimizing for the case where you just want information about
   * the current state of the items.
   */
  @SuppressWarnings("unchecked")
  public Versionable[] retrieveItemsFromConfig(ConfigurationHandle configHandle, IVersionableHandle[] versionableItemHandles, String[] properties, ISynchronizationTimes[] syncTimes)
      throws TeamRepositoryException {

    // checks for time based change detection conflicts.
    validateSyncTimes(syncTimes);

    IComponentHandle component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
    // Component read access is checked before any lookup, so a denied component throws instead of
    // returning placeholders.
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);

    Set/*<IUUID>*/ versionableItemIds = new HashSet();
    for (int i = 0; i < versionableItemHandles.length; i++) {
      versionableItemIds.add(versionableItemHandles[i].getItemId());
    }

    // Find the versions for the input items.
    Map/*<IUUID, StateSelection>*/ stateSelections = internalRetrieveStateSelectionsForItems(configHandle, Arrays.asList(versionableItemHandles), rtc);

    Versionable[] result = new Versionable[versionableItemHandles.length];
    List<IVersionableHandle> checkItemPerms = new ArrayList<IVersionableHandle>();
    for (int i = 0; i < versionableItemHandles.length; i++) {

      UUID itemId = versionableItemHandles[i].getItemId();
      StateSelection sel = (StateSelection) stateSelections.get(itemId);
      // A selection with a null state is treated the same as no selection at all.
      final boolean versionInSnapshot = sel != null && sel.getState() != null;
      if (!versionInSnapshot) {
        // Item has no state in the configuration: return a placeholder.
        result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
        continue;
      }
      
      UUID itemStateId = sel.getState();
      VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandles[i], true);
      stateHandle.setStateId(itemStateId);
      try {
        // The fetch skips per-item checks. Read access to each fetched state is decided afterwards
        // in one validateForRead call against the component.
        result[i] = (Versionable) fetchStateTrusted(stateHandle, properties, null);
        checkItemPerms.add(result[i]);
      } catch (PermissionDeniedException e) {
        // State is not readable: return a placeholder.
        result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
      }

    }
    
    // check read permissions on the fetched items

    if (!checkItemPerms.isEmpty()) {
      IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
      boolean[] accessible = vpp.validateForRead(rtc, component, checkItemPerms.toArray(new IVersionableHandle[checkItemPerms.size()]));
      
      Set<UUID> hidden = new HashSet<UUID>();
      for (int i = 0; i < accessible.length; i++) {
        if (!accessible[i]) {
          // accessible[i] lines up with checkItemPerms, which holds only the states fetched above
          // in fetch order, not the result index. That is why hidden items are collected by id and
          // mapped back to result slots afterwards.
          hidden.add(checkItemPerms.get(i).getItemId());
        }
      }
      if (!hidden.isEmpty()) {
        // Create placeholders
        for (int i = 0; i < result.length; i++) {
          Versionable v = result[i];
          // Hiding is keyed by item id, so every slot for that item becomes a placeholder,
          // including any duplicate handle for it elsewhere in the input. Slots that are already
          // placeholders are checked too, and since their item id was never added to hidden they
          // stay as they are.
          if (hidden.contains(v.getItemId())) {
            result[i] = createPlaceholderForMissingItem(v.getItemId(), (ItemType) v.getItemType());
          }
        }
      }
    }
    return result;
  }

  private IVersionable fetchStateTrusted(VersionableHandle stateHandle, String[] properties, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
    return rtc.service(IInternalScmItemService.class).fetchStateTrusted(stateHandle, properties);
  }

  private Versionable createPlaceholderForMissingItem(UUID itemId, ItemType itemType) {
    EClass eClass = ItemUtil.getTypeEClass(itemType);
    Versionable versionableState = (Versionable) eClass.getEPackage().getEFactoryInstance().create(eClass);
    versionableState.setItemId(itemId);
    // All three cases give the same placeholder shape: no state in the configuration, an
    // unreadable state, and a state hidden by the bulk check below. It carries only the item id
    // and DELETED_UUID as its state id, so a caller cannot tell the cases apart.
    versionableState.setStateId(ItemUtil.DELETED_UUID);
    return versionableState;
  }

  public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace, IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows, CurrentFlows currentFlows, IComponentHandle[] components,
      CurrentFlows[] componentCurrentFlows, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

    if (workspace == null || acceptFlows == null || deliverFlows ==  null) {
      throw new TeamRepositoryException(new IllegalArgumentException());
    }
    
    // components and componentCurrentFlows are parallel arrays, and index i of one pairs with
    // index i of the other.
    if (components.length != componentCurrentFlows.length) {
      throw new TeamRepositoryException(new IllegalArgumentException("components does not match componentCurrentFlows"));
    }

    // The lock is taken before the read check and before fetchLatest, so the working copy is built
    // from the latest state while it is held.
    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);

    validateSyncTimes(syncTimes);
    
    // This also rejects a null currentFlows before the working copy is touched.
    checkCurrentFlows(acceptFlows, deliverFlows, currentFlows);
    Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
    // The flow list is replaced wholesale: accept entries first, then deliver entries, each in the
    // order given.
    copy.getFlows().clear();
    copy.getFlows().addAll(Arrays.asList(acceptFlows));
    copy.getFlows().addAll(Arrays.asList(deliverFlows));
    copy.setCurrentFlows(currentFlows);
    
    // Every existing component flow has all four selections cleared, whether or not it is listed
    // in components. Only existing entries are updated, so a listed component without an entry is
    // not added. If a component is listed twice, the later pair wins.
    for (ComponentFlow componentFlow : copy.getCurrentComponentFlows()) {
      componentFlow.getCurrentFlows().unsetCurrentAcceptFlow();
      componentFlow.getCurrentFlows().unsetCurrentDeliverFlow();
      componentFlow.getCurrentFlows().unsetDefaultAcceptFlow();
      componentFlow.getCurrentFlows().unsetDefaultDeliverFlow();
      for (int i = 0; i < components.length; i++) {
        if (componentFlow.getComponent().sameItemId(components[i])) {
          // Per-component selections must refer to entries in the workspace-level accept and
          // deliver lists passed to this call.
          checkCurrentFlows(acceptFlows, deliverFlows, componentCurrentFlows[i]);
          componentFlow.setCurrentFlows(componentCurrentFlows[i]);
        }
      }
    }
    
    ValidationUtils.checkPropertyConstraints(copy);
    
    if (copy.isStream()) {
      ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, Workspace.FLOWS_PROPERTY, null);
    }
    
    return (IWorkspace)copy;
  }

  private void checkCurrentFlows(IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows, CurrentFlows currentFlows) throws TeamRepositoryException {
    if (currentFlows == null) {
      throw new TeamRepositoryException(new IllegalArgumentException());
    }
    // A null selection counts as found, so leaving any of the four unset is allowed. For example,
    // current accept X with default accept null passes only if X is the flow node of some accept
    // entry.
    boolean foundCurrentAccept = currentFlows.getCurrentAcceptFlow() == null;
    boolean foundDefaultAccept = currentFlows.getDefaultAcceptFlow() == null;
    boolean foundCurrentDeliver = currentFlows.getCurrentDeliverFlow() == null;
    boolean foundDefaultDeliver = currentFlows.getDefaultDeliverFlow() == null;
    
    // The scan is skipped when both accept selections are already satisfied. Matching compares
    // each entry's flow node item id with the selected UUID.
    if (!foundCurrentAccept || !foundDefaultAccept) {
      for (int i = 0; i < acceptFlows.length; i++) {
        if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentAcceptFlow())) {
          foundCurrentAccept = true;
        }
        if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultAcceptFlow())) {
          foundDefaultAccept = true;
        }
      }
    }
    
    if (!foundCurrentDeliver || !foundDefaultDeliver) {
      for (int i = 0; i < deliverFlows.length; i++) {
        if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentDeliverFlow())) {
          foundCurrentDeliver = true;
        }
        if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultDeliverFlow())) {
          foundDefaultDeliver = true;
        }
      }
    }
    
    if (!foundCurrentAccept) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified current accept flow is not in the list of accept flows"));
    }
    if (!foundDefaultAccept) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified default accept flow is not in the list of accept flows"));
    }
    if (!foundCurrentDeliver) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified current deliver flow is not in the list of deliver flows"));
    }
    if (!foundDefaultDeliver) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified default deliver flow is not in the list of deliver entries"));
    }
    
  }

  public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    if (workspace == null || desiredName == null)
      throw new TeamRepositoryException(new IllegalArgumentException());

    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);

    validateSyncTimes(syncTimes);
    
    Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
    copy.setRealName(desiredName);

    if(copy.isStream()) {
      ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.NAME_PROPERTY, null);
    }

    return (IWorkspace) copy;
  }

  public IWorkspace setWorkspaceProperty(IWorkspaceHandle workspace, String propertyName, String propertyValue, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
    if (workspace == null || propertyName == null)
      throw new TeamRepositoryException(new IllegalArgumentException());
    
    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
    
    Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
    // A null propertyValue is stored as given under propertyName.
    ws.getProperties().put(propertyName, propertyValue);

    return (IWorkspace) ws;
  }

  public IWorkspace removeWorkspaceProperty(IWorkspaceHandle workspace, String propertyName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
    if (workspace == null || propertyName == null)
      throw new TeamRepositoryException(new IllegalArgumentException());

    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
    
    Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
    ws.getProperties().remove(propertyName);
    
    return (IWorkspace) ws;
  }
  
  public IWorkspace setWorkspaceCustomAttributes(IWorkspaceHandle wsHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes, 
      IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
	  Assert.isNotNull(wsHandle);
      Workspace ws = (Workspace) rtc.fetchLatest(wsHandle);
      Assert.isNotNull(ws);
      // Non-stream workspaces are rejected before the lock is taken or read access is checked.
      if(!ws.isStream()) {
    	  throw new TeamRepositoryException("Custom Attributes can be set only for Stream " 
    			  + " and not on workspaces");
      }
      
      rtc.lock(Collections.singleton(wsHandle), null, null, Collections.EMPTY_LIST, null, null);
	  ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wsHandle);
      
      // checks for time based change detection conflicts.
	  validateSyncTimes(syncTimes);
	  
	  // A null attrs passes a null attribute map through. The result is fetched again afterwards
	  // rather than returned as a working copy.
	  ExtendAttributesOperationsUtil.setWorkspaceCustomAttributes(wsHandle, (attrs == null) ? null :  attrs.getAttributes(), attrToRemove, rtc);
	  return (IWorkspace)rtc.fetchLatest(wsHandle);
  }

  public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace, CustomVisibility visibility, IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    // Visibility changes go through setWorkspaceOwnerAndVisibility, and this entry point always
    // throws.
    throw new TeamRepositoryException(new IllegalStateException("This should never be called - ScmService should forward calls to setWorkspaceOwnerAndVisibility()"));
  }
  
  public IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle wsHandle, IAuditableHandle newOwner, IReadScope readScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
    rtc.lock(Collections.singleton(wsHandle), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wsHandle);

    validateSyncTimes(syncTimes);

    Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(wsHandle));

    // Read permission modes: 0 = owner/context based, 1 = team area private, 2 = access group
    if (copy.getReadPermissionMode() == 1 && copy.getOwner() != null && copy.getOwner() instanceof ITeamAreaHandle) {
      // The team-area read context for the current owner is disabled while the owner still holds
      // it. This happens only when the workspace is currently in team-area-private mode.
      IProcessServerService pss = rtc.service(IProcessServerService.class);
      pss.disableTeamAreaReadAccessContext((ITeamAreaHandle) copy.getOwner(), computeReadAccessClientNameFor(wsHandle));
    }

    if (readScope instanceof TeamAreaPrivateScope) {
      IProcessServerService pss = rtc.service(IProcessServerService.class);
      // The cast assumes newOwner is a team area whenever the scope is a TeamAreaPrivateScope.
      pss.enableTeamAreaReadAccessContext((ITeamAreaHandle) newOwner, computeReadAccessClientNameFor(wsHandle));
    }
    
    // The old mode and context are captured before the scope mapping below, so the visibility
    // event can be decided afterwards.
    int oldPerms = copy.getReadPermissionMode();
    UUID oldContext = copy.getCustomContext();
    
    // Process-area, public, private and contributor scopes all use mode 0 and differ only in the
    // custom context. A null context means owner-based visibility, and the public and private
    // cases use sentinel contexts.
    if (readScope instanceof IProcessAreaScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(null);
    } else if (readScope instanceof ITeamAreaPrivateScope) {
      copy.setReadPermissionMode(1);
      copy.setCustomContext(null);
    } else if (readScope instanceof IPublicScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(ReadAccessUtils.CUSTOM_PUBLIC);
    } else if (readScope instanceof IPrivateScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
    } else if (readScope instanceof IContributorDeferringScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(((IContributorDeferringScope) readScope).getScope().getItemId());
    } else if (readScope instanceof IAccessGroupScope) {
      copy.setReadPermissionMode(2);
      copy.setCustomContext(((IAccessGroupScope) readScope).getAccessGroupId());
    } else { // Invalid scope selection!
      // Unlike the other argument checks in this class, this one is thrown without a
      // TeamRepositoryException wrapper.
      throw new IllegalArgumentException();
    }

    IAuditableHandle oldOwner = copy.getOwner();
    copy.setOwner(newOwner);

    ValidationUtils.checkPropertyConstraints(copy);
    
    // An owner change fires one event. A second event, carrying the old owner, fires when the
    // owners belong to different project areas. Both owners are cast to ProcessArea.
    if (copy.isStream() && !oldOwner.sameItemId(newOwner)) {
      ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, null);
      ProcessArea prev = (ProcessArea)rtc.fetchLatest(oldOwner);
      ProcessArea curr = (ProcessArea)rtc.fetchLatest(newOwner);      
      if (!prev.getProjectArea().sameItemId(curr.getProjectArea())) {
        ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, (IProcessAreaHandle)oldOwner);        
      }
    }
    
    if (copy.isStream()) {
      boolean needEvent;
      // The event fires only when the mode or the context actually changed, and the comparison is
      // null-safe. For example, mode 0 to 0 with context null to CUSTOM_PUBLIC fires, while null
      // to null does not.
      if (oldPerms == copy.getReadPermissionMode()) {
        if (oldContext == null) {
          needEvent = copy.getCustomContext() != null;
        } else {
          needEvent = !oldContext.equals(copy.getCustomContext());
        }
      } else {
        needEvent = true;
      }
      
      if (needEvent) {
        ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.VISIBILITY_PROPERTY, null);
      }
    }

    return (IWorkspace) copy;
  }

}
