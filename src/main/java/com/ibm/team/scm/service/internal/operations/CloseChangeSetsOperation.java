package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Closes (deactivates) change sets from one component, rebuilding the workspace history so closed
 * sets sit below any still-open ones, and adjusting conflicts.
 */
public class CloseChangeSetsOperation extends ScmServiceOperation {

    private IWorkspaceHandle workspaceHandle;
    private final List<ChangeSet> changeSets;
    private final boolean checkActive;
    private final Map<UUID, Timestamp> creationTimes;
    private final IContributorHandle contributor;
    private final boolean checkValid;
    private final boolean checkReadAccess;
    /**
     * Left true unless setCheckPorts disables it, which skips the in-progress port guard in run.
     */
    private boolean checkPorts = true;
    private final HistoricEntry.OperationKind op;

    /**
     * @param workspaceHandle the workspace
     * @param changeSets a list of changesets to close, all in the same component
     * @param rtc the context
     * @param checkActive if true then all changesets must be active
     * @param checkValid additional checking (should workspace be non-null then as well)
     * @param operation operation kind
     * @throws TeamRepositoryException
     */
    public CloseChangeSetsOperation(IWorkspaceHandle workspaceHandle, List<ChangeSet> changeSets, final ScmTransactionContext rtc,
            boolean checkActive, boolean checkValid, HistoricEntry.OperationKind operation) throws TeamRepositoryException {
        this(workspaceHandle, changeSets, null, rtc.getLoggedInContributorHandle(), rtc, checkActive, checkValid, operation);
    }

    public CloseChangeSetsOperation(IWorkspaceHandle workspaceHandle, List<ChangeSet> changeSets, final ScmTransactionContext rtc,
            boolean checkActive, boolean checkValid, boolean checkReadAccess, HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        this(workspaceHandle, changeSets, null, rtc.getLoggedInContributorHandle(), rtc, checkActive, checkValid, checkReadAccess, operationKind);
    }

    public CloseChangeSetsOperation(IWorkspaceHandle workspaceHandle, List<ChangeSet> changeSets, Map<UUID, Timestamp> creationTimes,
            IContributorHandle contributor, final ScmTransactionContext rtc, boolean checkActive, boolean checkValid, HistoricEntry.OperationKind operation) {
        this(workspaceHandle, changeSets, creationTimes, contributor, rtc, checkActive, checkValid, true, operation);
    }

    public CloseChangeSetsOperation(IWorkspaceHandle workspaceHandle, List<ChangeSet> changeSets, final Map<UUID, Timestamp> creationTimes,
                                    final IContributorHandle contributor, final ScmTransactionContext rtc,
                                    final boolean checkActive, final boolean checkValid, final boolean checkReadAccess, final HistoricEntry.OperationKind operation) {
        super(rtc);
        // A null list is rejected here, but an empty list passes and makes run fail on get(0).
        if (changeSets == null) {
            throw new IllegalArgumentException();
        }
        UUID componentId = null;
        // Only the first set's component is used later, so mixed components are refused up front.
        for (ChangeSet cs : changeSets) {
            if (componentId == null) {
                componentId = cs.getComponent().getItemId();
            } else if (!cs.getComponent().getItemId().equals(componentId)) {
                // all must be from the same component
                throw new IllegalArgumentException();
            }
        }
        this.workspaceHandle = workspaceHandle;
        this.changeSets = changeSets;
        this.creationTimes = creationTimes;
        this.rtc = rtc;
        this.checkActive = checkActive;
        this.checkValid = checkValid;
        this.contributor = contributor;
        this.checkReadAccess = checkReadAccess;
        this.op = operation;
    }

    @Override
    public Boolean run(final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        operationStart();

        // Relies on a non-empty list; the component of the first set stands for all of them.
        ChangeSet firstCSet = changeSets.get(0);
        ComponentHandle component = (ComponentHandle) firstCSet.getComponent();
        Set<UUID> activeChangeSetIds = Collections.emptySet(); // active changesets in the workspace history
        Map<UUID, ChangeSet> csets = ConfigUtil.tableForItems(changeSets);

        // Check if port operation is in progress
        // If this check is skipped, then changesets in the port target might
        // be purged, which can create a problem when the port operation completes
        ComponentEntry wce = null;
        // If the workspace is null, activeChangeSetIds stays empty and every set is handled as
        // suspended, forced or completed below.
        if (workspaceHandle != null) { // do the early check of port as soon as possible
            if (checkPorts) {
                ICurrentPatch currentPort = rtc.fetchCurrentPort(workspaceHandle, component);
                if (currentPort != null) {
                    IChangeSetHandle targetChangeSetHandle = currentPort.getTargetChangeSet();
                    for (IChangeSet changeSet : changeSets) {
                        // Closing the port's target change set while the port runs would let it be
                        // purged before the port completes.
                        if (changeSet.getItemId().equals(targetChangeSetHandle.getItemId())) {
                            throw new PatchInProgressException(
                                    NLS.bind(
                                    Messages.getString("ScmTransactionContext.5"), rtc.fetchLatest(workspaceHandle).getName()));
                        }
                    }
                }
            }

            wce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
            if (wce == null) {
                throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CloseChangeSetsOperation.0"), firstCSet);
            }
            // Taking a working copy for this operation kind is what checks access to the component
            // entry; later edits go to this copy.
            wce = rtc.getWorkingCopy(wce, op); // check access to the component entry
            // make sure we're on the correct changesets
            List<IChangeSetHandle> activeChangeSetHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode());
            activeChangeSetIds = ConfigUtil.getItemIds(activeChangeSetHandles);
        }
        if (checkReadAccess) {
            List<IVersionableHandle> versionableHandles = new ArrayList<IVersionableHandle>();
            // Only sets both requested and active in this workspace's history contribute items to
            // the write-access check.
            for (UUID csi : activeChangeSetIds) {
                ChangeSet activeChangeSet = csets.get(csi);
                if (activeChangeSet != null) {
                    for (Iterator i = activeChangeSet.getChanges().iterator(); i.hasNext();) {
                        IChange change = (IChange) i.next();
                        IVersionableHandle vh = change.item();
                        versionableHandles.add(vh);
                    }
                }
            }
            rtc.validateWriteAccess(component, versionableHandles.toArray(new IVersionableHandle[versionableHandles.size()]));
        }
        Map<UUID, IChangeSet> suspendedChangeSets = SuspendUtils.getFullSuspendedChangeSets(rtc.getLoggedInContributor(), rtc);

        // Only active suspended sets of the logged-in contributor can be closed through the
        // suspended path.
        Map<UUID, IChangeSetHandle> suspendedActiveChangeSets = new HashMap<UUID, IChangeSetHandle>(suspendedChangeSets.size(), 0.75f);
        for (IChangeSet cs : suspendedChangeSets.values()) {
            if (cs.isActive()) {
                suspendedActiveChangeSets.put(cs.getItemId(), cs);
            }
        }

        // separate active and suspended changesets
        Map<UUID, ChangeSetHandle> activeChangeSetsInHistoryToClose = new HashMap<UUID, ChangeSetHandle>(changeSets.size());
        Map<UUID, IChangeSetHandle> suspendedChangeSetsToClose = new HashMap<UUID, IChangeSetHandle>(changeSets.size());
        Map<UUID, IChangeSetHandle> forcedChangeSetsToClose = new HashMap<UUID, IChangeSetHandle>(changeSets.size());

        Collection<ChangeSetHandle> handleList = ItemUtil.<ChangeSetHandle, ChangeSet> itemsToHandles(changeSets);
        for (ChangeSetHandle csh : handleList) {
            UUID changeSetId = csh.getItemId();
            // Each requested set falls into one bucket: active in history, suspended and active,
            // forced (when checkValid is false), silently skipped, or an error.
            if (!activeChangeSetIds.contains(changeSetId)) {
                if (suspendedActiveChangeSets.keySet().contains(changeSetId)) {
                    suspendedChangeSetsToClose.put(changeSetId, suspendedActiveChangeSets.get(changeSetId));
                } else if (!checkValid) {
                    forcedChangeSetsToClose.put(changeSetId, rtc.fetchLatest(csh));
                } else {
                    IChangeSet cs = csets.get(changeSetId);
                    // With checkValid, an already completed set is skipped only when checkActive
                    // is false; otherwise it is an error.
                    if (!cs.isActive() && !checkActive) {
                        continue;
                    }
                    throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CloseChangeSetsOperation.1"), csh); //$NON-NLS-1$
                }
            } else {
                activeChangeSetsInHistoryToClose.put(changeSetId, csh);
            }
        }

        if (!suspendedChangeSetsToClose.isEmpty()) {
            // Suspended time is bumped once, before any suspended set is modified.
            SuspendUtils.incrementSuspendedTime(rtc);
            for (IChangeSetHandle suspendedToClose : suspendedChangeSetsToClose.values()) {
                ChangeSet orig = (ChangeSet) suspendedChangeSets.get(suspendedToClose.getItemId());
                updateChangeSet(orig);
            }
        }

        if (!forcedChangeSetsToClose.isEmpty()) {
            for (IChangeSetHandle forced : forcedChangeSetsToClose.values()) {
                // Maps hold the fetched change set itself, so the cast to ChangeSet is valid.
                ChangeSet orig = (ChangeSet) forcedChangeSetsToClose.get(forced.getItemId());
                updateChangeSet(orig);
            }
        }

        // Suspended and forced sets are already updated; without history entries the workspace
        // history stays unchanged.
        if (activeChangeSetsInHistoryToClose.isEmpty()) {
            // if there's nothing in the history to close then we're done
            return false;
        }

        // Order of the rebuilt history is : ancestors, modified csets, preserved csets

        List<ChangeSetHandle> allPreservedChangeSets = new ArrayList<ChangeSetHandle>();
        List<UUID> allAffectedChangeSetsUUIDs = new ArrayList<UUID>();
        HistoryGraphNode lastAncestor = null; // the node in history preceding the updated changeset
        // Walks from the newest node backwards, fetching in steps of 5, splitting active nodes
        // into closed and preserved ones.
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(wce.getHistoryGraphNode());
        try { // Iterate until no active changeset is left in the history
            while (iterator.hasNext(5)) {
                HistoryGraphNode node = iterator.next(5);
                // The first node with no active change set becomes the base on which the history
                // is rebuilt.
                if (!node.containsActiveChangeSet()) {
                    lastAncestor = node;
                    break;
                }
                // Here, it contains at least one active changeset
                if (!activeChangeSetsInHistoryToClose.containsKey(node.getChangeSetId())) {
                    allPreservedChangeSets.add(node.getChangeSetHandle());
                } else {
                    allAffectedChangeSetsUUIDs.add(node.getChangeSetId());
                }
            }
        } finally {
            // Closed in finally so the iterator is released even when fetching fails.
            iterator.close();
        }

        Set<UUID> affectedItemIds = new HashSet<UUID>();
        Map<UUID, ChangeSet> affectedChangeSets = new HashMap<UUID, ChangeSet>(); // maps changesets by changesetId

        for (Map.Entry<UUID, ChangeSetHandle> entry : activeChangeSetsInHistoryToClose.entrySet()) {
            ChangeSetHandle changeSetHandle = entry.getValue();
            ChangeSet changeSet = ChangeSetUtils.retrieveActiveChangeSet(changeSetHandle, wce.getHistoryGraphNode(), rtc);
            updateChangeSet(changeSet);
            // Re-fetched so the affected item ids reflect the change set after deactivation.
            changeSet = rtc.fetchLatest(changeSet);
            affectedItemIds.addAll(ConfigUtil.affectedItemIds(changeSet));
            affectedChangeSets.put(changeSet.getItemId(), changeSet);
        }

        // Iterate oldest to newest in affected cset and preserved cset lists, and create HG nodes accordingly

        for (int i = allAffectedChangeSetsUUIDs.size() - 1; i >= 0; i--) {
            UUID uuid = allAffectedChangeSetsUUIDs.get(i);
            HistoryGraphNode node = rtc.createGraphNode(affectedChangeSets.get(uuid), lastAncestor);
            lastAncestor = node;
        }
        // Re-add the unaffected change sets
        for (int i = allPreservedChangeSets.size() - 1; i >= 0; i--) {
            ChangeSetHandle csh = allPreservedChangeSets.get(i);
            HistoryGraphNode node = rtc.createGraphNodeFromStateHandle(csh, lastAncestor);
            lastAncestor = node;
        }

        // Now update conflicts
        boolean runValidation = updateConflicts(wce, affectedItemIds);

        // update the nodes
        wce.setHistoryGraphNode(lastAncestor.getHashIdentifier());
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(lastAncestor.getId());
        wce.setChangehistory(chh);

        // Advances the history state so readers see that the history changed.
        wce.setChangeHistoryState(ScmTransactionContext.getNextTime(wce.getChangeHistoryState()));
        // The current change set is cleared when it has just been closed.
        if (wce.getCurrentChangeSet() != null && (activeChangeSetsInHistoryToClose.containsKey(wce.getCurrentChangeSet().getItemId()))) {
            wce.setCurrentChangeSet(null);
        }
        // True when conflicts were changed or removed, signalling that validation is needed.
        return runValidation;
    }

    private void updateChangeSet(ChangeSet orig) throws TeamRepositoryException {
        if (orig.isActive()) { // only change sets that are still active get closed
            ChangeSet changeSet = (ChangeSet) rtc.getWorkingCopy(orig);
            changeSet.setActive(false);
            changeSet.setOwner(contributor);
            changeSet.setLastUpdatedDate(getCreationTime(changeSet));
        }
    }

    private Timestamp getCreationTime(final ChangeSet changeSet) {
        if (creationTimes != null) {
            final Timestamp timestamp = creationTimes.get(changeSet.getItemId());
            if (timestamp != null) {
                return timestamp;
            }
        }

        return rtc.getTransactionTime();
    }

    /**
     * Update any conflicts.
     * <p>
     * A conflict is dropped if no conflict is selected and there is no proposed state for the item any more.
     * <p>
     * A conflict is dropped if the selected conflict is the same as the proposed state.
     * <p>
     * For items with active changes, the merge state is reset to the proposed contributor state if there is no merge
     * and no selection, or if the merge is the selected state.
     *
     * @param wce the component entry
     * @param affectedItemIds the items affected (from the active changesets)
     * @return true if validation is required
     * @throws TeamRepositoryException
     */
    protected boolean updateConflicts(ComponentEntry wce, Set<UUID> affectedItemIds) throws TeamRepositoryException {
        Map<UUID, Conflict> conflicts = ConflictUtils.createConflictMap(wce);

        // Only affected items that already have a conflict need work; this mutates the caller's
        // set.
        affectedItemIds.retainAll(conflicts.keySet());

        boolean changed = false;
        boolean removed = false;
        if (!affectedItemIds.isEmpty()) {

            // Find what items have changes that are active
            Map<UUID, Boolean> activity = ConflictUtils.calculateConflictsForActivity(wce, rtc);
            Conflict conflict;
            for (UUID itemId : affectedItemIds) {
                conflict = conflicts.get(itemId);

                // remove if there's no select and no proposed state, or if the selected
                // conflict is the same as the proposed state
                boolean isActive = activity.get(itemId);
                if (conflict != null) {
                    UUID proposed = ConflictUtils.getProposedState(conflict, isActive);
                    if (conflict.getSelectedContributorStateId() == null) {
                        if (proposed == null) {
                            conflicts.remove(itemId);
                            removed = true;
                            continue;
                        }
                    } else {
                        if (conflict.getSelectedContributorStateId().equals(proposed)) {
                            conflicts.remove(itemId);
                            removed = true;
                            continue;
                        }
                    }
                }
                // conflict is non-null here because affectedItemIds was limited to keys of the
                // conflict map.
                if (isActive) {
                    UUID mergeStateId = conflict.getMergeStateId();
                    UUID selectedStateId = conflict.getSelectedContributorStateId();
                    if (mergeStateId == null && selectedStateId == null) {
                        conflict.setMergeStateId(conflict.getProposedContributorStateId());
                        changed = true;
                    } else if (mergeStateId != null && mergeStateId.equals(selectedStateId)) {
                        conflict.setMergeStateId(conflict.getProposedContributorStateId());
                        changed = true;
                    }
                }
            }

            // The entry's conflict list is rebuilt from the map only if something was removed;
            // in-place merge edits need no rebuild.
            if (removed) {
                wce.getConflicts().clear();
                wce.getConflicts().addAll(conflicts.values());
            }
        }
        if (changed || removed) {
            return true;
        }
        return false;
    }

    /**
     * disable checking of ports when deleting change sets - should be done by calling code as needed
     *
     * @param check check for ports
     */
    public void setCheckPorts(boolean check) {
        checkPorts = check;
    }
}
