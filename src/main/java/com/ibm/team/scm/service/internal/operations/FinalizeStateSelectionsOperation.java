package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.FolderEntryConflictException;
import com.ibm.team.scm.common.FolderParentageCycleException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.ItemLockedInStreamException;
import com.ibm.team.scm.common.ProducesOrphansInConfigurationException;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.FinalizeErrorData;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Operation to finalize state selections.
 */
public class FinalizeStateSelectionsOperation extends ScmServiceOperation {

    private final Map<UUID, ModifiedStateSelection> modifiedStateSelections;

    private final ConfigurationHandle configHandle;

    private final Map<UUID, StateSelection> currentStateSelections;

    private final Component component;

    private Map<UUID, StateSelection> result;

    /**
     * Tracks parent and name(s) of folder hierarchy utilized by operation.
     */
    private ParentTracker tracker;

    private IWorkspaceHandle workspace;

    private final Set<UUID> locksToBreak;

    private static class FinalizedStates implements IFinalizedStateSelections {

        private final Map<UUID, StateSelection> selections;

        private List<StateSelection> stateSelectionsToBeAddedToConfig;

        private List<StateSelection> stateSelectionsToBeDeletedFromConfig;

        private List<StateSelection> stateSelectionsToBeUpdatedInConfig;

        public FinalizedStates(Map<UUID, StateSelection> finalizedStateSelections,
                Map<UUID, StateSelection> currentStateSelections) {
            // Addition, deletion and modification are decided per item by comparing the final
            // selection with the current one. "Absent" means missing, or having neither a state
            // nor a lock; an entry with only a lock still counts as present. Items absent both
            // before and after appear in none of the three lists.
            this.selections = finalizedStateSelections;
            this.stateSelectionsToBeAddedToConfig = new ArrayList<StateSelection>(finalizedStateSelections.size());
            this.stateSelectionsToBeDeletedFromConfig = new ArrayList<StateSelection>(finalizedStateSelections.size());
            this.stateSelectionsToBeUpdatedInConfig = new ArrayList<StateSelection>(finalizedStateSelections.size());

            for (Iterator<Entry<UUID, StateSelection>> it = selections.entrySet().iterator(); it.hasNext();) {
                Entry<UUID, StateSelection> entry = it.next();
                StateSelection afterSel = entry.getValue();
                UUID itemId = afterSel.getItem().getItemId();
                StateSelection beforeSel = currentStateSelections.get(itemId);

                // check if item is already in config
                if (beforeSel == null || beforeSel.getState() == null && beforeSel.getLockedBy() == null) {
                    // not there already
                    if (afterSel.getState() == null && afterSel.getLockedBy() == null) {
                        // no need to add it to config, it is not there, and should not be there
                        continue;
                    } else {
                        // no prior state selection for this item, but we just
                        // selected it
                        // so we need to add it to config
                        stateSelectionsToBeAddedToConfig.add(afterSel);
                    }
                } else {
                    // it is already in the config
                    if (afterSel.getState() == null && afterSel.getLockedBy() == null) {
                        // previous state selection exists, but we didn't
                        // select it
                        // so we need to remove it from the config
                        stateSelectionsToBeDeletedFromConfig.add(afterSel);
                    } else {
                        // The item is present both before and after, so it is reported as a
                        // modification even when nothing changed; no field-by-field comparison is
                        // made.
                        stateSelectionsToBeUpdatedInConfig.add(afterSel);
                    }
                }

            }
        }

        public List<StateSelection> getAdditions() {
            return Collections.unmodifiableList(stateSelectionsToBeAddedToConfig);
        }

        public List<StateSelection> getDeletions() {
            return Collections.unmodifiableList(stateSelectionsToBeDeletedFromConfig);
        }

        public List<StateSelection> getModifications() {
            return Collections.unmodifiableList(stateSelectionsToBeUpdatedInConfig);
        }

    }

    private static final IExceptionFactory INVALID_CONFIG = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String message) {
            return new ProducesOrphansInConfigurationException(message);
        }
    };

    private IExceptionFactory NAME_CONFLICT = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String message) {
            return new FolderEntryConflictException(message);
        }
         };

    private IExceptionFactory CYCLE_DETECTED = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String message) {
            return new FolderParentageCycleException(message);
        }
         };

    /**
     * Constructor for finalization operation.
     * 
     * @param component The component to which the operation applies.
     * @param modifiedStateSelections State selections to be applied.
     * @param configHandle Configuration within which changes will be applied.
     * @param currentStateSelections The original state selections used to
     * compute the modified state selections.
     * @param workspace The workspace to be used as the target for automatic
     * break locks.
     * @param rtc A transaction context.
     */
    public FinalizeStateSelectionsOperation(final Component component,
            Map<UUID, ModifiedStateSelection> modifiedStateSelections, final ConfigurationHandle configHandle,
            Map<UUID, StateSelection> currentStateSelections, IWorkspaceHandle workspace, ScmTransactionContext rtc) {

        // Delegates with an empty set, so every lock held by another contributor on a modified
        // item makes checkLocks fail.
        this(component, modifiedStateSelections, configHandle, currentStateSelections, Collections.EMPTY_SET, workspace,
                rtc);

    }

    /**
     * Constructor for finalization operation.
     * 
     * @param component The component to which the operation applies.
     * @param modifiedStateSelections State selections to be applied.
     * @param configHandle Configuration within which changes will be applied.
     * @param currentStateSelections The original state selections used to
     * compute the modified state selections.
     * @param locksToBreak Permitted to break locks for these items.
     * @param workspace The workspace to be used as the target for automatic
     * break locks.
     * @param rtc A transaction context.
     */
    public FinalizeStateSelectionsOperation(final Component component,
            Map<UUID, ModifiedStateSelection> modifiedStateSelections, final ConfigurationHandle configHandle,
            Map<UUID, StateSelection> currentStateSelections, Set<UUID> locksToBreak, IWorkspaceHandle workspace,
            ScmTransactionContext rtc) {

        super(rtc);
        this.component = component;
        this.modifiedStateSelections = modifiedStateSelections;
        this.configHandle = configHandle;
        // Copied because loadAncestorStateSelections later adds ancestor selections to this map;
        // the caller's map is never changed by that.
        this.currentStateSelections = new HashMap<UUID, StateSelection>(currentStateSelections);
        this.locksToBreak = locksToBreak;
        this.workspace = workspace;

    }

    public IFinalizedStateSelections run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The order matters. The tracker must hold the current hierarchy before applyModifications
        // overlays the changes. The checks that follow read both result and the tracker, and
        // checkForCycles needs result to be filled.
        initialize();

        buildPreliminaryTables();

        applyModifications();

        checkForValidParents();

        checkForNameCollisions();

        checkForOrphans();

        checkForCycles();

        return new FinalizedStates(result, currentStateSelections);
    }

    /**
     * Verify that parents are folders. Throws IllegalArgumentException to
     * indicate that a non folder is being used as a parent.
     */
    private void checkForValidParents() throws TeamRepositoryException {
        // Each parent is looked up in result first, then in currentStateSelections, so a parent
        // that is itself changed by this operation is judged by its new selection.
        for (Iterator<ModifiedStateSelection> it = modifiedStateSelections.values().iterator(); it.hasNext();) {
            ModifiedStateSelection mss = it.next();
            // A selection without a state is being removed, so its parent is irrelevant.
            if (mss.getState() == null) {
                continue; // skip, item is to be removed from config
            }

            UUID parentId = mss.getParent();
            if (parentId == null) {
                continue; // cannot have orphans, handled by different method
            }

            StateSelection ss = result.get(parentId);
            if (ss == null) {
                ss = currentStateSelections.get(parentId);
            }
            // Every named parent is expected to be either modified in this operation or already
            // present in the current configuration.
            if (ss == null) {
                // This may happen if a programming error occurs
                IllegalStateException ise = new IllegalStateException(
                        "Unexpected null state selection for item id " + parentId); //$NON-NLS-1$
                rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }

            if (!(ss.getItem() instanceof IFolderHandle)) {
                throw new IllegalArgumentException("Non folder " + parentId.getUuidValue() + " cannot be a parent"); //$NON-NLS-1$ //$NON-NLS-2$
            }

        }

    }

    private void checkForOrphans() throws TeamRepositoryException {

        for (Iterator<ModifiedStateSelection> it = modifiedStateSelections.values().iterator(); it.hasNext();) {
            ModifiedStateSelection mss = it.next();

            // The root folder has no parent by design, so it is never reported as an orphan.
            if (mss.getHandle().sameItemId(component.getRootFolder())) {
                continue; // nothing to verify for root
            }

            UUID parentId = mss.getParent();
            // An item with no parent (being removed or unparented) must no longer have children in
            // the tracker. Otherwise the first child found is reported as orphaned.
            if (parentId == null) {
                Map<String, Set<UUID>> children = tracker.getChildEntries(mss.getHandle().getItemId());
                if (!children.isEmpty()) {
                    UUID childId = null;
                    for (Iterator<Set<UUID>> childRefsIt = children.values().iterator(); childRefsIt.hasNext();) {
                        Set<UUID> ids = childRefsIt.next();
                        if (ids != null && !ids.isEmpty()) {
                            childId = ids.iterator().next();
                            break; // only need one child in error for now
                        }
                    }

                    if (childId != null) {

                        IVersionableHandle child = getHandle(childId);
                        StateSelection ss = currentStateSelections.get(childId);
                        // The missing parent reported is the child's parent in the current
                        // configuration, not the removed item.
                        IFolderHandle parent = (ss == null) ? null
                                : ((ss.getParent() == null) ? null : (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(
                                        ss.getParent(), null));

                        FinalizeErrorData data = createErrorData(child, parent);
                        throwInvalidConfigException(data);
                    }
                }
                continue;
            }

            StateSelection ss = result.get(parentId);
            if (ss == null) {
                ss = currentStateSelections.get(parentId);
            }
            if (ss == null) {
                IllegalStateException ise = new IllegalStateException(
                        "Unexpected null state selection for item id " + parentId); //$NON-NLS-1$
                rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }

            // The parent keeps its place in the hierarchy but loses its state, so any child still
            // listed under it would be orphaned.
            if (ss.getState() == null) {
                if (!tracker.getChildEntries(parentId).isEmpty()) { // need to
                    // have a
                    // child
                    // entry
                    Set<Entry<String, Set<UUID>>> entrySet = tracker.getChildEntries(parentId).entrySet();
                    UUID childId = null;
                    for (Iterator<Entry<String, Set<UUID>>> childRefsIt = entrySet.iterator(); childRefsIt.hasNext();) {
                        Entry<String, Set<UUID>> entry = childRefsIt.next();
                        Set<UUID> value = entry.getValue();
                        if (value != null && !value.isEmpty()) {
                            childId = value.iterator().next();
                            break; // only need one child in error for now
                        }
                    }

                    // The loop above only runs when the child entries are non-empty. If every set
                    // in the map is empty, childId stays null and getHandle throws
                    // IllegalStateException.
                    FinalizeErrorData data = createErrorData(getHandle(childId), ss.getItem());
                    throwInvalidConfigException(data);

                }
            }
        }
    }

    /**
     * Captures the factory method for error data in one location.
     * 
     * @param child The orphaned child.
     * @param parent The missing parent.
     * @return A finalize error data object.
     */
    protected FinalizeErrorData createErrorData(IVersionableHandle child, IVersionableHandle parent) {
        FinalizeErrorData data = ScmDtoFactory.eINSTANCE.createFinalizeErrorData();
        data.setItemOrphaned(child);
        data.setMissingParent(parent);
        return data;
    }

    /**
     * Map id of archive to a version of the archive.
     * <p>
     * Used to bridge from the modified state tables, which are keyed on item id
     * and contain archive (handle) information, to the tracking structures,
     * which use archive ids.
     * 
     * @param childId The item id of the archive.
     * @return A versionable handle for the archive.
     */
    private IVersionableHandle getHandle(UUID childId) {
        // The current selection is preferred, so the version reported is the one already in the
        // configuration when the item exists there.
        StateSelection ss = currentStateSelections.get(childId);
        if (ss != null) {
            return ss.getItem();
        }

        ModifiedStateSelection mss = modifiedStateSelections.get(childId);
        if (mss != null) {
            return mss.getHandle();
        }

        // Reached only when the id is in neither table.
        IllegalStateException ise = new IllegalStateException();
        rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
        throw ise;

    }

    private void checkForNameCollisions() throws TeamRepositoryException {

        // A name is ambiguous when more than one child id is recorded under it for the same
        // parent. Only the first clash found is reported, and the path of the parent is included
        // when it can be resolved.
        for (Iterator<UUID> idIt = tracker.ids().iterator(); idIt.hasNext();) {
            UUID parentId = idIt.next();
            Map<String, Set<UUID>> entries = tracker.getChildEntries(parentId);
            if (entries.isEmpty()) {
                continue;
            }

            IVersionableHandle parent = null;
            for (Iterator<Entry<String, Set<UUID>>> entryIt = entries.entrySet().iterator(); entryIt.hasNext();) {
                Entry<String, Set<UUID>> entry = entryIt.next();
                Set<UUID> set = entry.getValue();
                if (set != null && set.size() > 1) {
                    if (parent == null) {
                        parent = (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(parentId, null);
                        String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, parent, rtc);
                        String message = null;
                        if (pathOrNull != null) {
                            message = NLS.bind(Messages.getString("FinalizeStateSelectionsOperation.2"), //$NON-NLS-1$
                                    new Object[] { pathOrNull, entry.getKey() }, new Object[0]);
                        } else {
                            message = NLS.bind(Messages.getString("FinalizeStateSelectionsOperation.0"), entry.getKey()); //$NON-NLS-1$
                        }
                        throw NAME_CONFLICT.createException(message, parent);
                    }
                }
            }

        }

    }

    /**
     * Apply modifications to current selections to generate final state
     * selections. Results are keyed on the item id of the selection.
     * 
     * @throws TeamRepositoryException
     */
    private void applyModifications() throws TeamRepositoryException {

        // Runs before any result entry is built, so a lock violation aborts the operation before
        // the tracker or the result is changed.
        checkLocks();

        for (UUID itemId : modifiedStateSelections.keySet()) {
            ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);

            VersionableHandle itemHandle = (VersionableHandle) xsel.getHandle();
            UUID stateId = xsel.getState();
            UUID parentId = xsel.getParent();
            String name = xsel.getName();

            // A state with no parent would leave the item detached, and only the root folder may
            // be parentless. If the item is not in currentStateSelections, ss is null and this
            // branch throws NullPointerException.
            if (stateId != null && parentId == null && !itemHandle.sameItemId(component.getRootFolder())) {

                // selecting a state for something, but leaving an orphan
                StateSelection ss = currentStateSelections.get(itemId);
                IVersionableHandle oldParent = null;
                if (ss.getParent() != null) {
                    oldParent = (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(ss.getParent(), null);
                }
                FinalizeErrorData data = createErrorData(itemHandle, oldParent);
                throwInvalidConfigException(data);
            }

            StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
            newSel.setItem(itemHandle);
            newSel.setState(stateId);
            newSel.setParent(parentId);
            newSel.setName(name);

            newSel.setLockedBy(xsel.getLockedBy());

            // Keyed by item id, one entry per modified item. Entries without a state stay in
            // result, so FinalizedStates can classify them as deletions.
            result.put(itemId, newSel);

            // Overwrites the item's current parent and name in the tracker, so later checks see
            // the final hierarchy.
            tracker.updateParentsAndNames(itemId, parentId, name);
        }

    }
    
    
    /**
     * Checks for locks which the operation must break explicitly.
     * 
     * @throws TeamRepositoryException
     */
    protected void checkLocks() throws TeamRepositoryException {

        UUID loggedInId = rtc.getLoggedInContributorHandle().getItemId();
        Map<UUID, ContributorLocks> lockViolations = new HashMap<UUID, ContributorLocks>();
        Map<UUID, IVersionableHandle> locksToRelease = new HashMap<UUID, IVersionableHandle>();

        for (UUID itemId : modifiedStateSelections.keySet()) {
            ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);

            VersionableHandle itemHandle = (VersionableHandle) xsel.getHandle();

            StateSelection ss = currentStateSelections.get(itemId);
            // Every modified item is expected to have a current selection; a missing one throws
            // NullPointerException here.
            UUID lockedBy = ss.getLockedBy();
            // Locks listed in locksToBreak are skipped entirely. They are neither treated as
            // violations nor queued for release.
            if (lockedBy != null && !locksToBreak.contains(itemId)) {
                // A lock held by the logged-in contributor does not block the change; it is
                // released through the transaction instead.
                if (!lockedBy.equals(loggedInId)) {
                    ContributorLocks contLocks = lockViolations.get(lockedBy);
                    if (contLocks == null) {
                        contLocks = ScmDtoFactory.eINSTANCE.createContributorLocks();
                        contLocks.setContributor((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(lockedBy,
                                null));
                        lockViolations.put(lockedBy, contLocks);
                    }

                    contLocks.getVersionables().add(itemHandle);
                } else {
                    locksToRelease.put(itemId, itemHandle);

                }
            }
        }

        // All violations are reported at once, grouped by lock holder under this workspace and
        // component, so the caller can show every blocking lock.
        if (!lockViolations.isEmpty()) {
            ItemLockedInStreamException exception = new ItemLockedInStreamException(
                    NLS.bind(Messages.getString("FinalizeStateSelectionsOperation.1"), //$NON-NLS-1$
                            new Object[] { rtc.fetchLatest(workspace).getName(), component.getName() }, new Object[0]));

            ComponentLocks cl = ScmDtoFactory.eINSTANCE.createComponentLocks();
            cl.setComponent((IComponentHandle) component.getItemHandle());
            cl.getContributorLocks().addAll(lockViolations.values());

            WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
            wl.getComponentLocks().add(cl);
            wl.setWorkspace(workspace);

            exception.setData(wl);
            throw exception;
        }

        // Release is only registered once no violation was found, so a failing operation never
        // queues releases.
        if (!locksToRelease.isEmpty()) {
            rtc.addLocksToRelease(workspace.getItemId(), component.getItemId(), locksToRelease);
        }
    }

    private void buildPreliminaryTables() {
        for (UUID itemId : currentStateSelections.keySet()) {

            StateSelection ss = currentStateSelections.get(itemId);
            UUID parent = ss.getParent();
            tracker.updateParentsAndNames(itemId, parent, ss.getName());
        }

    }

    private void initialize() {
        operationStart();
        // Sized to the current table, since buildPreliminaryTables inserts one entry per current
        // selection.
        tracker = new ParentTracker(currentStateSelections.size(), rtc.getLog());
        result = new HashMap<UUID, StateSelection>(modifiedStateSelections.size());
    }

    /**
     * Verifies cycles in ancestry for item. If cycles are detected, throw
     * exception.
     * 
     * @throws TeamRepositoryException
     */
    private void checkForCycles() throws TeamRepositoryException {

        Set<UUID> suspects = determineCycleSuspects();

        loadAncestorStateSelections(suspects);

        Set<UUID> itemsWhichLeadToRoot = new HashSet<UUID>(result.size());
        UUID rootFolderId = component.getRootFolder().getItemId();
        // Each suspect walks up its parents until it reaches a parentless item or the root, or
        // meets an item already shown to reach the root. The ids on a finished walk are cached in
        // itemsWhichLeadToRoot, so shared ancestry is walked once. For example, if A's parent is B
        // and B's parent is A, the walk from A adds B, then finds A already in routeToRoot, and a
        // cycle is reported.
        for (UUID id : suspects) {

            if (id.equals(rootFolderId) || itemsWhichLeadToRoot.contains(id)) {
                continue;
            }

            Set<UUID> routeToRoot = new HashSet<UUID>();
            routeToRoot.add(id);

            while (true) {
                // The new parent from result takes precedence over the current one, so the walk
                // follows the hierarchy as it will be after the change.
                StateSelection sel = result.get(id);
                if (sel == null) {
                    sel = currentStateSelections.get(id);
                }

                if (sel == null) {
                    // This may happen if a programming error occurs
                    IllegalStateException ise = new IllegalStateException(
                            "Unexpected null state selection for item id " + id); //$NON-NLS-1$
                    rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }

                UUID parent = sel.getParent();
                if (parent == null) {
                    // routeToRoot is valid
                    itemsWhichLeadToRoot.addAll(routeToRoot);
                    break;
                }

                // Revisiting an id already on this walk means the parent chain loops back and can
                // never reach the root.
                if (routeToRoot.contains(parent)) {

                    String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, sel.getItem(), rtc);
                    // The message includes the path when it can be resolved. Otherwise a generic
                    // message is used and the unresolved item is logged.
                    if (pathOrNull != null) {
                        throw CYCLE_DETECTED.createException(NLS.bind(
                                Messages.getString("FinalizeStateSelectionsOperation.4"), pathOrNull)); //$NON-NLS-1$
                    }

                    TeamRepositoryException tre = CYCLE_DETECTED.createException(Messages
                            .getString("FinalizeStateSelectionsOperation.5")); //$NON-NLS-1$
                    ConfigurationUtils.logUnknownPath(tre, configHandle, sel.getItem(), rtc);
                    throw tre;

                }
                routeToRoot.add(parent);
                if (parent.equals(rootFolderId) || itemsWhichLeadToRoot.contains(parent)) {
                    // routeToRoot is valid
                    itemsWhichLeadToRoot.addAll(routeToRoot);
                    break;
                }

                id = parent;
            }
        }
    }

    /**
     * Loads ancestors of suspect item state selections.
     * <p>
     * Used to ensure that there are current state selections present for each
     * ancestor of each suspect item.
     * 
     * @param suspects Items which have been explicitly selected, for which a
     * parent change has been requested.
     */
    private void loadAncestorStateSelections(Set<UUID> suspects) throws TeamRepositoryException {

        if (suspects.isEmpty()) {
            return;
        }

        Map<UUID, IVersionableHandle> items = new HashMap<UUID, IVersionableHandle>(suspects.size());
        for (UUID itemId : suspects) {
            // Suspects come from result's key set, so ss is never null here.
            StateSelection ss = result.get(itemId);
            items.put(itemId, ss.getItem());

            UUID parent = ss.getParent();
            // Ancestors are followed through result only. The first ancestor that is not modified
            // is still added to the fetch and then the walk stops, so the retrieval supplies its
            // current selection and, through the cycle walk, the selections above it.
            while (parent != null && !items.containsKey(parent)) {
                IFolderHandle parentHandle = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(parent, null);
                items.put(parent, parentHandle);
                StateSelection parentSel = result.get(parent);
                if (parentSel == null) {
                    break;
                }
                parent = parentSel.getParent();
            }
        }

        int loadhints = 34;

        // The added entries let checkForCycles continue past unmodified ancestors; existing
        // entries for the same ids are replaced by the fetched ones.
        currentStateSelections.putAll(rtc.retrieveStateSelections(configHandle, items.values(), null, loadhints));

    }

    /**
     * Determine set of UUIDs for items which could form a cycle.
     * <p>
     * A unselected item cannot cause a cycle, thus only selected items need be
     * considered.
     * <p>
     * An item cannot form a cycle if its original parent in the current
     * configuration equals its (possibly new) parent in the new configuration,
     * thus the new parent must be compared to the old parent in order to
     * determine if an item should remain in the result set.
     * 
     * @return Filtered Suspect item UUIDs.
     */
    private Set<UUID> determineCycleSuspects() {

        Set<UUID> suspects = new HashSet<UUID>(result.size());
        for (UUID itemId : result.keySet()) {
            // Every result key must also be a current selection; this is checked here before any
            // cycle work is done.
            StateSelection oldSS = currentStateSelections.get(itemId);
            StateSelection newSS = result.get(itemId);
            if (oldSS == null) {
                // This may happen if a programming error occurs
                IllegalStateException ise = new IllegalStateException(
                        "Unexpected null current state selection for item id " + itemId); //$NON-NLS-1$
                rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
            if (newSS == null) {
                // This may happen if a programming error occurs
                IllegalStateException ise = new IllegalStateException(
                        "Unexpected null modified state selection for item id " + itemId); //$NON-NLS-1$
                rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }

            // An item losing its state cannot be part of a chain, so it is never a suspect.
            if (newSS.getState() == null) {
                continue;
            }

            UUID oldParent = oldSS.getParent();
            UUID newParent = newSS.getParent();

            // An unchanged, non-null parent cannot introduce a new loop. A null old parent always
            // makes the item a suspect, because it is gaining a parent.
            if (oldParent != null && oldParent.equals(newParent)) {
                // no parent change
                continue;
            }

            suspects.add(itemId);
        }
        return suspects;
    }

    private void throwInvalidConfigException(FinalizeErrorData data) throws TeamRepositoryException {
        throw INVALID_CONFIG.createException(Messages.getString("FinalizeStateSelectionsOperation.3"), data); //$NON-NLS-1$

    }

}
