/*
 * Commits one batch of instructions into the active change sets of a single component in a
 * workspace. The instructions are saves, deletions, reverts, subtree deletions, undos and
 * mark-as-merged items. The constructor gathers the affected items into itemInfo and changeTracker
 * and locks their version identifier rows. run() then works through a fixed pipeline: it validates
 * and saves, checks overlaps, rebuilds the history graph, resolves undo targets, fills the shared
 * state caches, revises each item's change, checks permissions, updates conflict records and
 * writes the new selections and summaries. Most fields are filled by earlier steps and read by
 * later ones, so the call order in run() and initialize() must be kept.
 */
package com.ibm.team.scm.service.internal.operations.commit;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.scm.common.DeleteSubtreeOverlapsException;
import com.ibm.team.scm.common.HierarchicalComponentsChangeNotPermittedException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalRootFolderModificationException;
import com.ibm.team.scm.common.ItemAlreadyInActiveChangeSetException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ItemOverlapData;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.ExtendedAttributeDefinition;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.extension.property.PropertyParticipantRegistry;
import com.ibm.team.scm.service.internal.operations.DetermineUndoStatesOperation;
import com.ibm.team.scm.service.internal.operations.FinalizeStateSelectionsOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.patch.UpdateCurrentPatchAfterCommitOperation;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.EndStateMapping;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.ExtendedAttributeDefinitionUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SelectionTable;
import com.ibm.team.scm.service.internal.utils.StateMap;
import com.ibm.team.scm.service.internal.utils.StateUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Provides a commit operation.
 * Handles the batching of change sets for commits.
 * 
 */

public class CommitOperation extends ScmServiceOperation {

    /**
     * Builds DeleteSubtreeOverlapsException; used when a folder being deleted with its subtree has
     * a descendant that another active change set holds, or that this commit moves out or deletes.
     */
    private static final IExceptionFactory DELTREE_OVERLAP = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String message) {
            return new DeleteSubtreeOverlapsException(message);
        }
    };
    
    /**
     * Builds IllegalRootFolderModificationException; used by initializeSaves when a saved root
     * folder is given a parent or a non-empty name.
     */
    private static final IExceptionFactory ROOT_FOLDER_FACTORY = 
        new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String message) {
            return new IllegalRootFolderModificationException(message);
        }
    };
    
    /**
     * Name and parent per state id, filled by the fetch methods, saveVersionables and the undo,
     * revert and merge steps; calculateParents, isRenamed, isReparented and the change kind
     * calculator read it, so a state must be stored here before its kind is computed.
     */
    private final IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
    /**
     * Full state objects keyed by state id, filled by scanChangeSetsAndSelectionsForRequiredStates
     * and updateConflictRecords; the change kind calculator reads them through getEObject.
     */
    private final StateMap beforeAndAfterStates = new StateMap();
    /**
     * Assigned only in run() after initialize(), because it needs the final affected-items map,
     * which subtree deletions enlarge; it holds the per-item old, new, proposed and merge states
     * for the update report.
     */
    private ItemReportStore itemReportStore;
    /**
     * Every item the instructions touch, by category; later steps add implied deletions, subtree
     * descendants, proactive undos and the added, moved and deleted sets that processItemByItem
     * computes.
     */
    private final CommitItemInfo itemInfo = new CommitItemInfo();
    /**
     * Tracks which change set each affected item belongs to and the changes already in the target
     * active change sets; built in the constructor and extended by initializeDeleteSubtrees.
     */
    private final CommitChangeTracker changeTracker;
    /**
     * Per-item state id, name and parent as they will be after the commit; the commit steps write
     * it and later steps read it to build changes and selections.
     */
    private final CommitStateTracker stateTracker = new CommitStateTracker();

    private final IWorkspaceHandle workspaceHandle;
    private Workspace workspace;
    /**
     * Workspace time captured in initialize(), reported as the state before this commit in
     * createUpdateReport.
     */
    private long wTime;
    private Component component;
    /**
     * Component entry of the workspace; rebuildGraphNodes replaces it with a working copy, and
     * every later step works on that copy.
     */
    private ComponentEntry wce;
    private ConfigurationHandle configHandle;
    private final Collection<Option> options;

    /**
     * Current selections in the component's configuration, keyed by item id; fetchStateSelections
     * and fetchNewParentSelections fill it and it stays read-only for the rest of the commit.
     */
    private final SelectionTable extendedStateSelections = new SelectionTable();
    /**
     * The selections to be written, one per affected item, created lazily by modifyStateSelection
     * and handed to FinalizeStateSelectionsOperation and to the incidental conflict analysis.
     */
    private final Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>();
    /**
     * Item id to the state an undo returns it to; a null value means the undo leads to a deletion.
     * calculateUndoTargetStates creates it; recognizeImplicitUndo creates it lazily.
     */
    private Map<UUID, VersionableHandle> targetStatesForUndoMap;
    /**
     * Items whose undo may resolve a forked history; stays null when the commit has no undos.
     * updateItemReportStore collapses their proposed, merge and ancestor states onto the new
     * state.
     */
    private Set<UUID> activeForksUndone;
    /**
     * Conflicts to clear at the end of updateConflictRecords, keyed by item id so that a second
     * resolution for the same item replaces the first.
     */
    private final Map<UUID, IVersionableHandle> conflictsToResolve = new HashMap<UUID, IVersionableHandle>();
    /**
     * Conflicts recorded on the component entry when run() starts, keyed by item id; read
     * throughout the conflict and undo steps.
     */
    private Map<UUID, Conflict> existingConflicts;
    /**
     * Per-item flag from ConflictUtils; in updateChangeSet an item mapped to true is never offered
     * for proactive undo.
     */
    protected Map<UUID, Boolean> conflictActivityMap;

    /**
     * Delegates with an empty option set, so a commit built this way refuses to delete the
     * subcomponent data file.
     */
    public CommitOperation(IWorkspaceHandle workspaceHandle, ICommitParameter[] instructions,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        this(workspaceHandle, instructions, rtc, EnumSet.noneOf(Option.class));
    }

    public CommitOperation(IWorkspaceHandle workspaceHandle, ICommitParameter[] instructions,
            ScmTransactionContext rtc, Collection<Option> options) throws TeamRepositoryException {

        super(rtc);

        // Validate the incoming commit instruction data
        this.workspaceHandle = workspaceHandle;
        this.options = options;

        // Failing fast here means no rows are locked for an empty commit.
        if (instructions == null || instructions.length == 0) {
            throw new IllegalArgumentException("Commit must take at least one instruction");
        }

        // Process the new commit instructions. We basically just want to take the different
        // instructions and identify all of the items that are going to be affected.
        changeTracker = new CommitChangeTracker(rtc.getLog());
        // Each instruction names its change set, and every item in every category is mapped to
        // that change set so later steps can find the target active change set per item.
        for (ICommitParameter parameter : instructions) {
            // Each instruction must be a CommitParameter, or the cast throws ClassCastException.
            CommitParameter instruction = (CommitParameter) parameter;
            IChangeSetHandle changeSet = instruction.getChangeSet();
            UUID csItemId = instruction.getChangeSet().getItemId();
            changeTracker.addChangeSet(changeSet);
            List<IVersionable> itemsToSave = instruction.getItemsToSave();
            itemInfo.addItemsToSave(itemsToSave);
            for (UUID itemId : ConfigUtil.getItemIds(itemsToSave)) {
                changeTracker.updateMappings(csItemId, itemId);
            }
            List<IVersionableHandle> itemsToDelete = instruction.getItemsToDelete();
            itemInfo.addItemsToDelete(itemsToDelete);
            for (UUID itemId : ConfigUtil.getItemIds(itemsToDelete)) {
                changeTracker.updateMappings(csItemId, itemId);
            }
            List<IVersionableHandle> itemsToRevert = instruction.getItemsToRevert();
            itemInfo.addItemsToRevert(itemsToRevert);
            for (UUID itemId : ConfigUtil.getItemIds(itemsToRevert)) {
                changeTracker.updateMappings(csItemId, itemId);
            }
            List<IFolderHandle> foldersToDeleteSubtree = instruction.getFoldersToDeleteSubtree();
            itemInfo.addFoldersToDeleteSubtree(foldersToDeleteSubtree);
            for (UUID itemId : ConfigUtil.getItemIds(foldersToDeleteSubtree)) {
                changeTracker.updateMappings(csItemId, itemId);
            }
            List<IVersionableHandle> itemsToUndo = instruction.getItemsToUndo();
            itemInfo.addItemsToUndo(itemsToUndo);
            for (UUID itemId : ConfigUtil.getItemIds(itemsToUndo)) {
                changeTracker.updateMappings(csItemId, itemId);
            }
            List<IVersionableHandle> itemsToMarkAsMerged = instruction.getItemsToMarkAsMerged();
            itemInfo.addItemsToMarkAsMerged(itemsToMarkAsMerged);
            for (UUID itemId : ConfigUtil.getItemIds(itemsToMarkAsMerged)) {
                changeTracker.updateMappings(csItemId, itemId);
            }
            // Predecessor infos are checked later by initializePredecessorInfos and
            // ensurePredecessorInfoReflectsConflict.
            itemInfo.addPredecessorInfos(instruction.getPredecessorInfos());
        }

        // Lock the affected items' version identifier rows for the duration of the commit.
        rtc.lockVersionIdentifierRows(itemInfo.getAffectedItems());
    }

    /**
     * Walks the history graph from the entry's head while nodes still contain an active change
     * set, then recreates those nodes on the first node that has none. A node whose change set is
     * part of this commit is rebuilt from the freshly fetched change set; other nodes are rebuilt
     * from their handle. The entry then points at the new head.
     */
    void rebuildGraphNodes() throws TeamRepositoryException {
        // clear out history graph nodes based upon the change sets going in to update
        ArrayList<HistoryGraphNode> active = new ArrayList<HistoryGraphNode>();
        HistoryGraphNode start = null;
        Merger.ScmIterator<HistoryGraphNode> it = rtc.getHistoryGraphNodeIterator(wce.getHistoryGraphNode());
        try {
            // The iterator is closed in the finally block even when fetching a node fails.
            while (it.hasNext(5)) {
                HistoryGraphNode next = it.next(5);
                if (next.containsActiveChangeSet()) {
                    active.add(next);
                } else {
                    start = next;
                    break;
                }
            }
        } finally {
            it.close();
        }
        // create a map to faster find things to change
        HashSet<UUID> modified = new HashSet<UUID>(changeTracker.getChangeSetHandles().size() * 4 / 3);
        for (IChangeSetHandle cs : changeTracker.getChangeSetHandles())
            modified.add(cs.getItemId());
        // The list runs from the head downwards, so walking it in reverse builds each node on top
        // of the one below it; when the loop ends, start holds the new head.
        for (int i = active.size(); i != 0;) {
            i--;
            HistoryGraphNode hgn = active.get(i);
            if (modified.contains(hgn.getChangeSetId()))
                start = rtc.createGraphNode(rtc.fetchLatest(hgn.getChangeSetHandle()), start);
            else
                start = rtc.createGraphNodeFromStateHandle(hgn.getChangeSetHandle(), start);
        }
        // A writable copy is needed before setting the node; the old reference is replaced, so
        // later steps must use this field and not a saved copy.
        wce = rtc.getWorkingCopy(wce, HistoricEntry.OperationKind.COMMIT);
        wce.setHistoryGraphNode(start.getHashIdentifier());
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(start.getId());
        wce.setChangehistory(chh);
    }

    /**
     * Drives the commit in a fixed order. Each step reads caches or item sets that earlier steps
     * fill, so reordering calls breaks later ones; for example, checkParentPermissions needs the
     * added and moved sets that processItemByItem computes.
     */
    public Result run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Loads the component, workspace and entry, validates and saves the saved items, expands
        // subtree deletions and initialises the active change sets that determineTargetChangeSets
        // relies on.
        initialize();
        changeTracker.determineTargetChangeSets(rtc);
        // Runs before the change maps are built so that an item held by another active change set
        // stops the commit early.
        scanTargetActivesForOverlap();
        changeTracker.buildChangeMaps();

        existingConflicts = ConflictUtils.createConflictMap(wce);
        // Created after initialize() so that subtree descendants and implied deletions are already
        // in the affected-items map.
        itemReportStore = new ItemReportStore(component, itemInfo.getAffectedItemsMap());
        rebuildGraphNodes();
        // Needs existingConflicts and the target change sets, and may imply deletions or change
        // target states before selections are fetched again below.
        inspectItemsToBeUndone();
        rtc.checkCancelled(monitor);

        // Fetch the state selections before we start working
        fetchStateSelections(itemInfo.getAffectedItems());

        // Start off by filling in the before states to fill in new parent / names

        fetchCurrentStates();

        // for items marked as merged, compute the new states based upon what's selected
        calculateStatesForExplicitConflictResolutions();

        // And now we need the selected parent folders
        Collection<IVersionableHandle> newParents = stateTracker.getNewParents();
        // Read after fetchCurrentStates and the mark-as-merged step, which may have given items
        // new states and therefore new parents.
        fetchNewParentSelections(newParents);

        // fetch the properties of the selected parent states
        fetchParentStates(newParents);

        // order matters
        calculateParents();

        // Loads every before, merge, after and conflict merge state in one batch, so the change
        // kind calculation in processItemByItem finds them cached.
        scanChangeSetsAndSelectionsForRequiredStates();

        processItemByItem();

        // Runs after processItemByItem because the added and moved sets it checks are only filled
        // there.
        checkParentPermissions();

        // Needs conflictsToResolve and the structural change sets from processItemByItem, and must
        // run before processStateSelections consumes modifiedStateSelections.
        updateConflictRecords();

        rtc.checkCancelled(monitor);

        processStateSelections();

        // new items without permissions of their own get the permissions of their parent
        updateItemPermissions();

        UpdateReport report = createUpdateReport();

        updateConfigurationStateSummaries(report, monitor);

        Result result = getReturnValue(report);
        
        rtc.checkCancelled(monitor);
        return result;
    }

    /**
     * When updateCurrentPort reports a changed port, the summary is recomputed from the entry's
     * current summary, and the existing accept queue size is carried over unchanged; otherwise the
     * default summary update is used.
     */
    protected void updateConfigurationStateSummaries(UpdateReport report, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        if (updateCurrentPort(monitor)) {
            // we've changed our port, we need to reflect that
            ComponentStateSummary beforeState = ScmServiceInternal.getComponentStateSummary(wce);
            ScmServiceInternal.updateComponentStateSummary(report, wce, beforeState, false, true, true, true, false, // accepted
                                                                                                                    // summary
                                                                                                                    // not
                                                                                                                    // changed
                                                                                                                    // since
                                                                                                                    // we
                                                                                                                    // don't
                                                                                                                    // recompute
                                                                                                                    // the
                                                                                                                    // accept
                                                                                                                    // queue
                    wce.getAcceptQueueSize(), // same as existing accept queue summary
                    HistoricEntry.OperationKind.COMMIT, rtc);
        } else { // do the default thing
            ScmServiceInternal.internalUpdateConfigurationStateSummaries(report, wce, false,
                    HistoricEntry.OperationKind.COMMIT, rtc);
        }
    }

    /**
     * Groups added and moved items by their new parent and asks the permission provider about the
     * parents. The first report marked inaccessible stops the commit with a permission exception
     * whose detail lists the affected children. Returns at once when nothing was added or moved.
     */
    private void checkParentPermissions() throws TeamRepositoryException {

        Set<UUID> added = itemInfo.getItemsAdded();
        Set<UUID> moved = itemInfo.getItemsMoved();

        Map<UUID, Set<UUID>> parentChildMap = new HashMap<UUID, Set<UUID>>();

        // walk the new / moved parents and check to see if we're allowed to create a new child there
        if (added.isEmpty() && moved.isEmpty())
            return;

        // An item both added and moved ends up once under its parent, because each parent maps to
        // a set.
        for (UUID itemId : added) {
            UUID parentId = stateTracker.getParentId(itemId);
            Set<UUID> newChildren = parentChildMap.get(parentId);
            if (newChildren == null) {
                newChildren = new HashSet<UUID>();
                parentChildMap.put(parentId, newChildren);
            }
            newChildren.add(itemId);
        }

        for (UUID itemId : moved) {
            UUID parentId = stateTracker.getParentId(itemId);
            Set<UUID> newChildren = parentChildMap.get(parentId);
            if (newChildren == null) {
                newChildren = new HashSet<UUID>();
                parentChildMap.put(parentId, newChildren);
            }
            newChildren.add(itemId);
        }

        UUID[] parentIds = parentChildMap.keySet().toArray(new UUID[parentChildMap.size()]);
        IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
        IVersionablePermissionsReport[] reports = vpp.getPermissions(rtc, component.getItemId(), parentIds, true);

        // Only the first inaccessible report is acted on, because building it always ends in a
        // throw.
        for (IVersionablePermissionsReport report : reports) {
            if (report.isReportOfInaccessible()) {
                List inaccessibleParents = report.getItemsIds();
                List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();
                // Only UUID entries become folder handles; any other report entry is skipped.
                for (Object ip : inaccessibleParents) {
                    if (ip instanceof UUID) {
                        UUID uuid = (UUID) ip;
                        versionables.add((IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(uuid, null));
                    }
                }

                String userId = rtc.getLoggedInContributor().getUserId();
                List<NameItemPair> failedAddsAndMoves = getNameItemPairs(report.getItemsIds(), parentChildMap);

                String message;
                // Exactly one named child gets a message with its name; zero or several get the
                // general message with the user and component only.
                if (failedAddsAndMoves.size() == 1) {
                    message = NLS.bind(Messages.getString("CommitOperation.21"), new String[] { userId,
                            failedAddsAndMoves.get(0).getName(), component.getName() }, new Object[0]);
                } else {
                    message = NLS.bind(Messages.getString("CommitOperation.22"), userId,
                            new Object[] { component.getName() });
                }
                // Older clients, as CompatibilityUtil reports them, get a plain
                // PermissionDeniedException without the structured data.
                if (CompatibilityUtil.isPre40xClient()) {
                    throw new PermissionDeniedException(message);
                }

                UUID repoId = rtc.repositoryItemService().getRepositoryRoot().getItemId();
                VersionablePermissionDeniedException ex = VersionablePermissionDeniedException.exceptionFor(message,
                        repoId, workspaceHandle, component, versionables, true);
                VersionablePermissionDeniedExceptionData data = (VersionablePermissionDeniedExceptionData) ex.getData();
                // The detail markup is attached only when getAml returns a value.
                String aml = getAml(message, Messages.getString("CommitOperation.23"), repoId, failedAddsAndMoves);
                if (aml != null) {
                    data.setAml(aml);
                }
                throw ex;
            }
        }
    }

    /**
     * For each inaccessible parent, lists its added or moved children as name/item pairs, taking
     * names from the saved versionables; a child that is not among the saves, for example one
     * moved by a revert, is left out.
     */
    private List<NameItemPair> getNameItemPairs(List<UUID> parentItemsIds, Map<UUID, Set<UUID>> parentChildMap) {
        List<NameItemPair> result = new ArrayList<NameItemPair>();
        for (UUID parentId : parentItemsIds) {
            Set<UUID> children = parentChildMap.get(parentId);
            for (UUID child : children) {
                IVersionable versionable = findVersionableInSaves(child);
                if (versionable != null) {
                    NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
                    nameItemPair.setItem((IVersionableHandle) versionable.getItemHandle());
                    nameItemPair.setName(versionable.getName());
                    result.add(nameItemPair);
                }
            }
        }
        return result;
    }

    /**
     * Linear search through the saved items; returns null when the id was not saved in this
     * commit.
     */
    private IVersionable findVersionableInSaves(UUID child) {
        List<IVersionable> savedItems = itemInfo.getSavedItems();

        // need to find the file from the list
        for (IVersionable v : savedItems) {
            if (v.getItemId().equals(child)) {
                return v;
            }
        }

        return null;
    }

    /**
     * Collects, for every affected item, the states needed to classify its change. These are the
     * before and merge states of an existing change, or the current selection when there is none,
     * plus the after state and any conflict merge state. It then fetches them in two batched
     * calls, full objects and properties.
     */
    private void scanChangeSetsAndSelectionsForRequiredStates() throws TeamRepositoryException {
        List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>();
        for (UUID itemId : itemInfo.getAffectedItemIds()) {
            IChange c = changeTracker.getUpdatableChange(itemId);
            if (c != null) {
                if (c.beforeState() != null) {
                    toFetch.add(c.beforeState());
                }
                for (IVersionableHandle vh : c.mergeStates()) {
                    // Null merge states are skipped so that no handle without a state reaches the
                    // fetch.
                    if (vh == null)
						continue;
                    toFetch.add(vh);
                }
            } else {
                // Without an existing change, the currently selected state acts as the before
                // state; an item with no selected state adds nothing here.
                StateSelection ss = extendedStateSelections.get(itemId);
                if (ss.getState() != null) {
                    toFetch.add((IVersionableHandle) ss.getItem().getItemType()
                            .createItemHandle(itemId, ss.getState()));
                }
            }
            UUID after = stateTracker.getState(itemId);
            if (after != null) {
                toFetch.add((IVersionableHandle) itemInfo.getAffectedItem(itemId).getItemType()
                        .createItemHandle(itemId, after));
            }
            Conflict conflict = existingConflicts.get(itemId);
            if (conflict != null && conflict.getMergeStateId() != null) {
                IVersionableHandle versionable = itemInfo.getAffectedItem(itemId);
                toFetch.add((IVersionableHandle) versionable.getItemType().createItemHandle(
                        versionable.getItemId(), conflict.getMergeStateId()));
            }
        }
        StateUtils.fetchStatesAcrossTypes(toFetch, rtc, beforeAndAfterStates);
        StateUtils.fetchVersionableProperties(toFetch, rtc, stateCache);
    }

    /**
     * Caches properties of the currently selected states that are not cached yet, then of the
     * before states of changes already in target change sets. The map is keyed by item id, so each
     * item contributes at most one handle per batch.
     */
    private void fetchCurrentStates() throws TeamRepositoryException {
        Map<UUID, IVersionableHandle> toFetch = new HashMap<UUID, IVersionableHandle>(itemInfo
                .getAffectedItemsMap().size());
        for (UUID itemId : itemInfo.getAffectedItemIds()) {
            StateSelection ss = extendedStateSelections.get(itemId);
            UUID stateId = ss.getState();
            if (stateId != null && !stateCache.containsState(stateId)) {
                toFetch.put(itemId, (IVersionableHandle) itemInfo.getAffectedItem(itemId).getItemType()
                        .createItemHandle(itemId, stateId));
            }
        }

        StateUtils.fetchVersionableProperties(toFetch.values(), rtc, stateCache);

        // and the before states from the change map
        Set<UUID> changeMapItems = new HashSet<UUID>(changeTracker.getUpdatableItemIds());
        // Restricts to affected items, because the tracker may hold changes for items this commit
        // does not touch.
        changeMapItems.retainAll(itemInfo.getAffectedItemIds());
        if (!changeMapItems.isEmpty()) {
            toFetch = new HashMap<UUID, IVersionableHandle>(changeMapItems.size());
            for (UUID itemId : changeMapItems) {
                IChange c = changeTracker.getUpdatableChange(itemId);
                if (c.beforeState() != null)
                    toFetch.put(itemId, c.beforeState());
            }
            StateUtils.fetchVersionableProperties(toFetch.values(), rtc, stateCache);
        }
    }

    /**
     * Caches properties of the currently selected state of each new parent; a parent with no
     * selected state, such as a folder added in this same commit, is skipped here.
     */
    private void fetchParentStates(Collection<IVersionableHandle> values) throws TeamRepositoryException {
        Map<UUID, IVersionableHandle> toFetchMap = new HashMap<UUID, IVersionableHandle>(values.size());
        for (IVersionableHandle v : values) {
            UUID itemId = v.getItemId();
            StateSelection newParentSelection = extendedStateSelections.get(itemId);
            if (newParentSelection.getState() != null) {
                toFetchMap.put(itemId, (IVersionableHandle) v.getItemType().createItemHandle(itemId,
                        newParentSelection.getState()));
            }
        }
        StateUtils.fetchVersionableProperties(toFetchMap.values(), rtc, stateCache);
    }

    /**
     * Saves every saved versionable in one call and records each result's state, name and parent
     * in the tracker and the cache. A state without a version identifier gets the next number, and
     * those items are the ones whose custom attributes are copied.
     */
    private void saveVersionables() throws TeamRepositoryException {
        Map<UUID, IVersionableHandle> copyToVersioanblesMap = new HashMap<UUID, IVersionableHandle>();
        List<IVersionable> savedItems = itemInfo.getSavedItems();
        int length = savedItems.size();
        if (length > 0) {
            Versionable[] toSave = new Versionable[length];
            // arraycopy needs every saved item to be a Versionable; any other element throws
            // ArrayStoreException.
            System.arraycopy(savedItems.toArray(), 0, toSave, 0, length);
            Versionable[] savedVersionables = ScmServiceInternal.internalSaveVersionables(rtc, toSave,
                    rtc.getLoggedInContributorHandle());
            for (int i = 0; i < savedVersionables.length; i++) {
                Versionable v = savedVersionables[i];
                UUID itemId = v.getItemId();
                stateTracker.updateItem(itemId, v.getStateId(), v.getName(), v.getParentId());
                stateCache.store(v);
                // A state that already carries an identifier is neither renumbered nor given
                // copied attributes.
                if (v.getStateId() != null && (rtc.getVersionableIdentifier(v.getStateId())) == null) {
                    String versionId = StateUtils.getNextVersionNumber(rtc, v.getItemId());
                    rtc.assignVersionIdentifier(v.getItemId(), v.getStateId(), versionId);
                    copyToVersioanblesMap.put(v.getItemId(), v);
                }
            }
            copyCustomAttributes(copyToVersioanblesMap);
        }
    }

    /**
     * Copies extended attributes onto newly numbered states from the state still selected in the
     * configuration, which is the previous version because selections are written later in run().
     * It returns early when nothing was numbered, when no attributes are defined, or when none
     * uses copy or default check-in behaviour.
     */
    private void copyCustomAttributes(Map<UUID, IVersionableHandle> copyToVersioanblesMap)
            throws TeamRepositoryException {
        if (copyToVersioanblesMap.size() < 1)
			return;

        Assert.isNotNull(component);
        ExtendedAttributeDefinition attrDefList = ExtendedAttributeDefinitionUtils
                .getExtendedAttributeDefinitions(component,
                        ExtendedAttributeDefinitionUtils.ArtifactCategory.FILE.getCategory(), rtc);
        if (attrDefList == null || attrDefList.getAllDefinedAttributes().size() < 1)
			return;

        boolean hasCopyAttribute = false;
        for (String attr : attrDefList.getAllDefinedAttributes()) {
            if (attrDefList.getCheckinBehavior(attr) == ExtendedAttributeDefinition.CheckinBehavior.COPY_FROM_PREVIOUS_VERSION
                    || attrDefList.getCheckinBehavior(attr) == ExtendedAttributeDefinition.CheckinBehavior.USE_DEFAULT_VALUE) {
                hasCopyAttribute = true;
                break;
            }
        }

        if (!hasCopyAttribute)
			return;

        // Items with no current selection, such as brand-new files, have no previous version and
        // are skipped below.
        Map<UUID, StateSelection> stateSelectionMap = rtc.retrieveStateSelections(configHandle, copyToVersioanblesMap
                .values(), null, 2);
        if (stateSelectionMap == null)
			return;

        for (IVersionableHandle copyToItemHandle : copyToVersioanblesMap.values()) {
            StateSelection ss = stateSelectionMap.get(copyToItemHandle.getItemId());
            if (ss == null)
				continue;
            UUID stateId = ss.getState();
            if (stateId == null)
				continue;
            IVersionableHandle copyFromHh = (IVersionableHandle) copyToItemHandle.getItemType()
                    .createItemHandle(copyToItemHandle.getItemId(), stateId);
            if (copyFromHh == null)
				continue;

            Map<String, Object> attrMap = ExtendAttributesOperationsUtil.getExtendedAttributes(copyFromHh, rtc);
            if (attrMap == null || attrMap.size() < 1)
				continue;

            Map<String, Object> newAttrs = getAttributesToSet(attrMap, attrDefList);

            ExtendAttributesOperationsUtil.setCustomAttributes(attrDefList, copyToItemHandle, newAttrs, rtc);
        }
    }

    /**
     * Keeps only defined attributes and applies their check-in behaviour. For example, {a:1, b:2,
     * c:3}, with a set to copy, b to default and c undefined, gives {a:1, b:<default of b>};
     * attributes with other behaviours are dropped.
     */
    private Map<String, Object> getAttributesToSet(Map<String, Object> attrs,
            ExtendedAttributeDefinition attrDefList) throws TeamRepositoryException {
        Map<String, Object> newAttrs = new HashMap<String, Object>();
        if (attrs == null || attrs.size() < 1 || attrDefList == null)
			return newAttrs;
        for (String key : attrs.keySet()) {
            Object obj = attrs.get(key);
            if (!attrDefList.getAllDefinedAttributes().contains(key))
				continue;
            switch (attrDefList.getCheckinBehavior(key)) {
            case COPY_FROM_PREVIOUS_VERSION:
                newAttrs.put(key, obj);
                break;
            case USE_DEFAULT_VALUE:
                newAttrs.put(key, attrDefList.getDefaultValue(key));
                break;
            default:
                // nothing
                break;
            }
        }
        return newAttrs;
    }

    /**
     * Compute the parents and the names in one go.
     * 
     * @throws TeamRepositoryException
     */
    private void calculateParents() throws TeamRepositoryException {

        for (UUID id : itemInfo.getAffectedItemIds()) {

            UUID stateId = stateTracker.getState(id);
            if (stateId != null && stateCache.containsState(stateId)) {
                stateTracker.updateItem(id, stateId, stateCache.getName(stateId),
                        stateCache.getParent(stateId));
            }
        }
    }

    /**
     * Full history validation is requested when an affected item is already conflicted, when the
     * commit undoes anything, or when conflicts are being resolved; otherwise only the target
     * active change sets are handed over.
     */
    private Result getReturnValue(UpdateReport ur) throws TeamRepositoryException {
        boolean validateAll = false;
        List<IChangeSet> changeSets = new ArrayList<IChangeSet>();
        if (affectedOverlapConflicted() || itemInfo.containsUndos() || !conflictsToResolve.isEmpty()) {
            validateAll = true;
        } else {
            changeSets.addAll(changeTracker.getAllTargetActives());
        }
        return new Result(ur, component, changeSets, validateAll);
    }

    /**
     * True when any affected item has a conflict recorded on the entry when run() starts.
     */
    private boolean affectedOverlapConflicted() {
        // whether any of the affected items is currently conflicted in the workspace
        Set<UUID> itemIds = new HashSet<UUID>(itemInfo.getAffectedItemIds());
        itemIds.retainAll(existingConflicts.keySet());
        return !itemIds.isEmpty();
    }

    /**
     * Sets up the context in a fixed order: the component from the change sets, the workspace and
     * its time, and the entry. The history graph hash is captured before the entry changes. Saves
     * are validated and persisted before deletions, reverts and predecessor infos are checked.
     * Subtree deletions come last because they need the fetched selections and tracked parents.
     */
    private void initialize() throws TeamRepositoryException {

        operationStart();

        // collect the change set handles
        ArrayList<ChangeSetHandle> changeSetHandles = new ArrayList<ChangeSetHandle>();
        for (IChangeSetHandle cs : changeTracker.getChangeSetHandles()) {
            changeSetHandles.add((ChangeSetHandle) cs);
        }
        // fetch component
        component = getComponent(changeSetHandles);
        workspace = rtc.fetchLatest(workspaceHandle);
        wTime = workspace.getTime();
        wce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
        // A missing entry means the component is not in the workspace; the exception refers to the
        // first change set of the batch.
        if (wce == null) {
            throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CommitOperation.0"),
                    changeSetHandles.iterator().next());
        }
        String historyGraphNodeHash = wce.getHistoryGraphNode();
        configHandle = rtc.getConfigForComponentEntry(wce);

        assertNoSubcomponentDataFileRemoval();

        initializeSaves();
        initializeDeletions();

        inspectedItemsToBeSelected();

        initializePredecessorInfos();
        fetchStateSelections(itemInfo.getAffectedItems());

        fetchNewParentSelections(stateTracker.getNewParents());

        // We rely upon our parents being full states for this
        calculateParents();

        // Active change sets are read from the hash captured before any graph rebuild.
        changeTracker.initializeActiveChangeSets(historyGraphNodeHash, rtc);
        initializeDeleteSubtrees();
    }

    /**
     * Refuses to delete the subcomponent data file unless the AllowSubcomponentChanges option was
     * given.
     */
    private void assertNoSubcomponentDataFileRemoval() throws TeamRepositoryException {
        if (options.contains(Option.AllowSubcomponentChanges)) {
            return;
        }
        if (SubcomponentUtils.hasSubcomponentFile(workspaceHandle, component, itemInfo
                .getDeletedItems(), rtc)) {
            String infoFileName = SubcomponentCommonUtils.infoFileName();
            throw new HierarchicalComponentsChangeNotPermittedException(NLS.bind(Messages.getString("CommitOperation.DontRemoveHierarchicalDataFile"), infoFileName)); //$NON-NLS-1$
        }
    }

    /**
     * Requires every change set to belong to the same component; the first one sets it and any
     * mismatch throws. The constructor guarantees at least one change set, so c is set when the
     * loop ends.
     */
    private Component getComponent(List<? extends ChangeSetHandle> handles) throws TeamRepositoryException {

        IComponentHandle c = null;
        Collection<ChangeSet> fullStates = changeTracker.getFullChangeSetStates(handles, rtc);
        for (ChangeSet cs : fullStates) {
            if (c == null) {
                c = cs.getComponent();
            } else if (!cs.getComponent().sameItemId(c)) {
                throw new TeamRepositoryException(new IllegalArgumentException(
                        "Batch commit only works upon single component"));
            }
        }
        return rtc.fetchLatest(c);
    }

    /**
     * Uses the workspace time from initialize() as the state before the update.
     */
    private UpdateReport createUpdateReport() {
        UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        itemReportStore.addToUpdateReport(updateReport);
        updateReport.setStateBefore(wTime);
        return updateReport;
    }

    /**
     * All items updated successfully. Add notes to the conflict records.
     */
    private void updateConflictRecords() throws TeamRepositoryException {

        if (existingConflicts.isEmpty())
			return;

        dealWithExplicitMerges();
        Set<UUID> realConflicts = dealWithIncidentalToRealTransition();

        // An add, move or delete can change the outcome of conflicts on unaffected items, so only
        // then are all selections scanned and incidental conflicts reanalysed.
        if (!itemInfo.getItemsAdded().isEmpty() || !itemInfo.getItemsMoved().isEmpty() || !itemInfo.getItemsDeleted().isEmpty()) {
            for (UUID id : extendedStateSelections.keySet()) {
                Conflict c = existingConflicts.get(id);
                // Every real conflict on a selected item that is not being resolved counts as real
                // in the analysis below.
                if (c != null && !c.isIncidental() && !conflictsToResolve.containsKey(id)) {
                    realConflicts.add(id);
                }
            }

            // now, while we're in here, process the incidental conflicts
            List<IVersionableHandle> incidentalResolutions = ConflictUtils.analyzeIncidentalConflictsForResolution(
                    rtc, configHandle, existingConflicts, calculateEndStates(realConflicts), stateCache,
                    extendedStateSelections, realConflicts, component, modifiedStateSelections, itemReportStore);
            // Merge and conflict merge states of each resolved item are fetched so their kinds and
            // properties are available in the caches.
            List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(incidentalResolutions.size());
            for (IVersionableHandle vh : incidentalResolutions) {
                UUID itemId = vh.getItemId();
                Change c = (Change) changeTracker.getUpdatableChange(itemId);
                if (c != null) {
                    for (MergeState m : c.getMerges()) {
                        if (m.getState() != null) {
                            toFetch.add((IVersionableHandle) vh.getItemType().createItemHandle(itemId, m.getState()));
                        }
                    }
                }
                Conflict conflict = existingConflicts.get(itemId);
                // Every resolution must have a recorded conflict, because it is read here without
                // a null check.
                if (conflict.getMergeStateId() != null) {
                    toFetch.add((IVersionableHandle) vh.getItemType().createItemHandle(itemId, conflict.getMergeStateId()));
                }
            }
            if (!toFetch.isEmpty()) {
                StateUtils.fetchVersionableProperties(toFetch, rtc, stateCache);
                StateUtils.fetchStatesAcrossTypes(toFetch, rtc, beforeAndAfterStates);
            }

            // tableForItems keys by item id, so a resolution replaces an earlier entry for the
            // same item.
            conflictsToResolve.putAll(ConfigUtil.tableForItems(incidentalResolutions));
        }

        markIncidentalConflicts(realConflicts);
        ConflictUtils.updateConflicts(wce, itemReportStore, new ArrayList<IVersionableHandle>(conflictsToResolve
                .values()), rtc, HistoricEntry.OperationKind.COMMIT);
    }

    /**
     * Marks reported items that still carry an incidental conflict, which neither became real nor
     * got resolved, as incidentally conflicted.
     * 
     * @param realConflicts
     */
    protected void markIncidentalConflicts(Set<UUID> realConflicts) {
        // Only items in the report store can be marked, since the store records the marking.
        Set<UUID> incidentals = new HashSet<UUID>();
        for (Conflict c : existingConflicts.values()) {
            UUID itemId = c.getVersionable().getItemId();
            if (c.isIncidental() && itemReportStore.containsKey(itemId) && !realConflicts.contains(itemId)
                    && !conflictsToResolve.containsKey(itemId)) {
                incidentals.add(itemId);
            }
        }
        itemReportStore.markAsIncidentalConflicted(incidentals);
    }

    /**
     * Incidental conflicts whose newly added change does not start from the proposed state have
     * transitioned to a real conflict.
     * 
     * @return ids for conflicts that have become real conflicts
     */
    protected Set<UUID> dealWithIncidentalToRealTransition() {

        // Checks each incidental conflict whose item got a new change in this commit, and is
        // neither undone nor given predecessor info. The conflict stays incidental when the change
        // starts from the proposed state, with both null counting as a match; otherwise it becomes
        // real. For example, before S2 with proposed S3 becomes real.
        Set<UUID> conflicted = new HashSet<UUID>();
        for (Conflict c : existingConflicts.values()) {
            if (!c.isIncidental())
				continue;
            UUID itemId = c.getVersionable().getItemId();
            if (!itemInfo.isUndone(itemId) && itemInfo.getPredecessorInfo(itemId) == null
                    && changeTracker.isNewlyAdded(itemId)) {
                IChange change = changeTracker.getUpdatableChange(itemId);
                UUID proposed = ConflictUtils.getProposedStateForIncidental(c);
                if (change.beforeState() == null ? proposed == null : change.beforeState()
                        .getStateId().equals(proposed)) {
                    continue;
                } 
                conflicted.add(itemId);
            }
        }
        itemReportStore.markAsConflicted(conflicted);
        return conflicted;
    }

    /**
     * Returns null when there is no selection.
     */
    protected UUID calculateOldState(StateSelection sel) {
        UUID oldStateId = null;
        if (sel != null) {
            oldStateId = sel.getState();
        }
        return oldStateId;
    }

    /**
     * For each selected item, records every state it may end in. An affected item gets its tracked
     * state and, if its incidental conflict did not become real, a merged mark. An unaffected
     * conflicted item gets the selected contributor state plus, if incidental, the proposed state.
     * Any other item gets its current selection. Incidental conflicts on items with no selection
     * are then added with both states.
     */
    private EndStateMapping calculateEndStates(Set<UUID> realConflicts) {
        EndStateMapping result = new EndStateMapping();
        for (UUID itemId : extendedStateSelections.keySet()) {
            Set<UUID> endStates = new HashSet<UUID>(2);
            Conflict c = existingConflicts.get(itemId);
            if (itemInfo.getAffectedItemIds().contains(itemId)) {
                endStates.add(stateTracker.getState(itemId));
                if (c != null && c.isIncidental() && !realConflicts.contains(itemId)) {
                    result.setMerged(itemId);
                }
            } else if (c != null) {
                endStates.add(c.getSelectedContributorStateId());
                if (c.isIncidental()) {
                    endStates.add(ConflictUtils.getProposedStateForIncidental(c));
                }
            } else {
                endStates.add(extendedStateSelections.get(itemId).getState());
            }
            result.put(itemId, endStates);
        }

        // now grab ones that appear in only the conflicts
        for (Conflict c : existingConflicts.values()) {
            if (!c.isIncidental())
				continue;
            UUID itemId = c.getVersionable().getItemId();
            if (!result.containsKey(itemId)) {
                Set<UUID> endStates = new HashSet<UUID>(2);
                endStates.add(c.getSelectedContributorStateId());
                endStates.add(ConflictUtils.getProposedStateForIncidental(c));
                result.put(itemId, endStates);
            }
        }
        return result;
    }

    /**
     * Resolves current conflicts that have explicitly been marked as merged, or that were undone back
     * to an agreeing state.
     * 
     * @throws TeamRepositoryException
     */
    protected void dealWithExplicitMerges() throws TeamRepositoryException {
        // An item with predecessor info must match its conflict; it is then resolved and its
        // change gets the merge state. Without predecessor info, an undone item is resolved when
        // its new merge and selected states agree, both null or equal; other items keep their
        // conflict.
        for (UUID itemId : existingConflicts.keySet()) {
            Conflict c = existingConflicts.get(itemId);
            UUID proposedContributorStateId = c.getProposedContributorStateId();
            UUID selectedContributorStateId = c.getSelectedContributorStateId();
            PredecessorInfo p = itemInfo.getPredecessorInfo(itemId);
            if (p != null) {
                ensurePredecessorInfoReflectsConflict(itemId, proposedContributorStateId,
                        selectedContributorStateId, p);
                conflictsToResolve.put(itemId, c.getVersionable());
                updateChangeForMerge(itemId, c, selectedContributorStateId);
            } else if (itemReportStore.containsKey(itemId)) {
                // not marked as merged, but an undo may still resolve the conflict
                UUID newProposed = itemReportStore.getMergeState(itemId);
                UUID newSelected = itemReportStore.getSelectedCurrent(itemId);
                if (itemInfo.isUndone(itemId)) {
                    // resolved when the merge state and the selected state agree
                    if (newProposed == null && newSelected == null) {
                        conflictsToResolve.put(itemId, c.getVersionable());
                    }

                    if (newProposed != null && newProposed.equals(newSelected)) {
                        conflictsToResolve.put(itemId, c.getVersionable());
                    }
                }
            }
        }
    }

    /**
     * When the item has no change yet, creates one from the selected contributor state to the
     * tracked state in the target change set, so that the selected state is acknowledged. It also
     * adds a report entry if one is missing. The conflict's merge state is then added to the
     * change's merges.
     */
    private void updateChangeForMerge(UUID itemId, Conflict conflict, UUID selectedContributorStateId) {
        Change change = (Change) changeTracker.getUpdatableChange(itemId);
        if (change == null) {
            UUID afterState = stateTracker.getState(itemId);
            // no change, everything merged, but at least need to acknowledge the selected state
            change = createChange(conflict.getVersionable(), selectedContributorStateId, afterState);
            changeTracker.addNewChange(itemId, change);
            changeTracker.getTargetActive(itemId).getChanges().add(change);
            if (!itemReportStore.containsKey(itemId)) {
                itemReportStore.addNewItem((VersionableHandle) conflict.getVersionable(), component);
                itemReportStore.setOldCurrent(itemId, selectedContributorStateId);
                itemReportStore.setNewCurrent(itemId, afterState);
            }
        }
        addToMerges(change, conflict.getMergeStateId());
    }

    /**
     * The merge predecessor must match the proposed contributor state and the predecessor must
     * match the selected one; null matches only null. For example, proposed S1 with merge
     * predecessor at S1 passes, and selected null with a non-null predecessor throws.
     */
    private void ensurePredecessorInfoReflectsConflict(UUID itemId, UUID proposedContributorStateId,
            UUID selectedContributorStateId, PredecessorInfo info) throws TeamRepositoryException {
        IVersionableHandle mergePredecessor = info.getMergePredecessor();
        IVersionableHandle predecessor = info.getPredecessor();
        boolean proposedEqual = false;
        boolean selectedEquals = false;
        if (proposedContributorStateId == null) {
            if (mergePredecessor == null) {
                proposedEqual = true;
            }
        } else {
            if (mergePredecessor != null) {
                proposedEqual = proposedContributorStateId.equals(mergePredecessor.getStateId());
            }
        }
        if (selectedContributorStateId == null) {
            if (predecessor == null) {
                selectedEquals = true;
            }
        } else {
            if (predecessor != null) {
                selectedEquals = selectedContributorStateId.equals(predecessor.getStateId());
            }
        }

        if (!proposedEqual || !selectedEquals) {
            throw new TeamRepositoryException(new IllegalArgumentException("Supplied predecessor info for "
                    + itemId + " not as expected"));
        }
    }

    /**
     * Turns the modified selections into finalized configuration changes and queues them on the
     * transaction context against this configuration; the run uses a null monitor.
     */
    private void processStateSelections() throws TeamRepositoryException {
        FinalizeStateSelectionsOperation op = new FinalizeStateSelectionsOperation(component,
                modifiedStateSelections, configHandle, extendedStateSelections, workspace, rtc);
        IFinalizedStateSelections finalizedSelections = op.run(null);
        rtc.addConfigurationChanges(configHandle, finalizedSelections);
    }

    /**
     * For each affected item, compares the selected state with the tracked state (null when
     * deleted), updates the report and its change, and classifies it as moved, added or deleted.
     * Proactive undos are then decided, and only after every change is settled is each item's new
     * selection computed.
     */
    private void processItemByItem() throws TeamRepositoryException {

        conflictActivityMap = ConflictUtils.calculateConflictsForActivity(wce, rtc);

        Map<UUID, IVersionableHandle> candidatesForProactiveUndo = new HashMap<UUID, IVersionableHandle>();
        for (IVersionableHandle itemHandle : itemInfo.getAffectedItems()) {

            UUID itemId = itemHandle.getItemId();
            StateSelection sel = extendedStateSelections.get(itemId);
            Conflict conflict = existingConflicts.get(itemId);

            UUID oldStateId = sel != null ? sel.getState() : null;
            UUID newStateId = itemInfo.isDeleted(itemId) ? null : stateTracker.getState(itemId);
            
            // Refuses a change whose item type differs from the type already selected for that
            // item in the configuration.
            if (sel != null && !sel.getItem().getItemType().equals(itemHandle.getItemType())) {
                throw new TeamRepositoryException(new IllegalArgumentException("Item type of change does not match item type in the configuration"));
            }

            updateItemReportStore(itemId, conflict, oldStateId, newStateId);
            updateChangeSet(conflictActivityMap, candidatesForProactiveUndo, itemHandle, itemId, oldStateId,
                    newStateId);
            if (itemMoved(itemId, newStateId)) {
                itemInfo.addItemMoved(itemId);
            }
            if (itemAddition(itemId, newStateId)) {
                itemInfo.addItemAdded(itemId);
            }
            if (itemDeletion(itemId, newStateId)) {
                itemInfo.addItemDeleted(itemId);
            }
        }

        determineProactiveUndos(candidatesForProactiveUndo);

        for (IVersionableHandle itemHandle : itemInfo.getAffectedItems()) {
            UUID itemId = itemHandle.getItemId();
            modifyStateSelection(itemId);
        }
    }

    /**
     * Added means nothing was selected before and a state exists now; for example, selected null
     * with new S1 is an addition, and selected S0 with new S1 is not.
     */
    private boolean itemAddition(UUID itemId, UUID newStateId) {
        StateSelection ss = extendedStateSelections.get(itemId);
        if (ss == null || ss.getState() == null) {
            if (newStateId != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deleted means a state was selected and none will be; a previously absent item that stays
     * absent is neither added nor deleted.
     */
    private boolean itemDeletion(UUID itemId, UUID newStateId) {
        StateSelection ss = extendedStateSelections.get(itemId);
        if (ss != null && ss.getState() != null) {
            if (newStateId == null) {
                return true;
            }
        }
        return false;
    }

    private boolean itemMoved(UUID itemId, UUID newStateId) {
        StateSelection ss = extendedStateSelections.get(itemId);
        if (isRenamed(ss, newStateId) || isReparented(ss, newStateId)) {
            return true;
        }
        return false;
    }

    /**
     * Renamed only when both states exist and the old name is non-null and differs from the cached
     * name of the new state.
     */
    private boolean isRenamed(StateSelection oldState, UUID newStateId) {
        boolean renamed = false;
        if (newStateId == null)
			return renamed;
        if (oldState.getState() == null)
			return renamed;
        String oldName = oldState.getName();
        String newName = stateCache.getName(newStateId);
        renamed = oldName != null && !oldName.equals(newName);
        return renamed;
    }

    /**
     * Reparented only when both states exist and the old parent is non-null and differs from the
     * cached parent of the new state.
     */
    private boolean isReparented(StateSelection oldState, UUID newStateId) {
        boolean reparented = false;
        if (newStateId == null)
			return reparented;
        if (oldState.getState() == null)
			return reparented;
        UUID oldParentId = oldState.getParent();
        UUID newParentId = stateCache.getParent(newStateId);
        reparented = oldParentId != null && !oldParentId.equals(newParentId);
        return reparented;
    }

    /**
     * Reuses an existing modified selection so repeated calls for an item update one object.
     * Deleted items get state, parent and name cleared; others take the tracker's values, with the
     * deleted marker state mapped to null.
     */
    protected void modifyStateSelection(UUID itemId) {
        ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);
        if (xsel == null) {
            StateSelection sel = extendedStateSelections.get(itemId);
            xsel = new ModifiedStateSelection(sel);
            modifiedStateSelections.put(itemId, xsel);
        }
        if (itemInfo.isDeleted(itemId)) {
            xsel.setState(null);
            xsel.setParent(null);
            xsel.setName(null);
        } else {
            UUID stateId = stateTracker.getState(itemId);
            stateId = stateId != null && stateId.equals(ItemUtil.DELETED_UUID) ? null : stateId;
            xsel.setState(stateId);
            xsel.setParent(stateTracker.getParentId(itemId));
            xsel.setName(stateTracker.getName(itemId));
        }
    }

    /**
     * Without an existing change, it creates one in the item's target change set, and an item with
     * no old and no new state that is not marked as merged is rejected. An undone item has its
     * change removed. Otherwise the change is revised, unless the item is marked as merged and its
     * after state already equals the new state.
     */
    protected void updateChangeSet(Map<UUID, Boolean> activity,
            Map<UUID, IVersionableHandle> candidatesForProactiveUndo, IVersionableHandle itemHandle, UUID itemId,
            UUID oldStateId, UUID newStateId) throws TeamRepositoryException {
        Change change = (Change) changeTracker.getUpdatableChange(itemId);
        if (change == null) {
            if (oldStateId == null && newStateId == null && !itemInfo.isMarkedAsMerged(itemId)) {
                throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(Messages
                        .getString("CommitOperation.1"), itemHandle);
            }
            // no existing change, create one in the target change set
            ChangeSet targetActive = changeTracker.getTargetActive(itemId);
            change = createChange(itemHandle, oldStateId, newStateId);
            changeTracker.addNewChange(itemId, change);
            targetActive.changes().add(change);
        } else if (itemInfo.isUndone(itemId)) {
            // undone, drop the change
            removeChangeForUndo(itemHandle, change);
        } else if (!itemInfo.isMarkedAsMerged(itemId) || change.afterState() == null
                || !change.afterState().getStateId().equals(newStateId)) {
            // if merged and the after state matches, treat it as a no-op
            reviseChange(change, newStateId);
            // kind 0: the revised change is a plain content update
            if (change.getKind() == 0) {
                // Only plain updates without merges and not marked as merged can be undone
                // proactively, and only when the activity map does not flag the item.
                if (!itemInfo.isMarkedAsMerged(itemId) && change.getMerges().isEmpty()) {
                    if (!activity.containsKey(itemId) || !activity.get(itemId)) {
                        candidatesForProactiveUndo.put(itemId, itemHandle);
                    }
                }
            }
        }
    }

    /**
     * Writes old and new states for every item. Items in activeForksUndone get all three conflict
     * states set to the new state, items with a recorded conflict copy its states, and all others
     * have them cleared.
     */
    protected void updateItemReportStore(UUID itemId, Conflict conflict, UUID oldStateId, UUID newStateId) {
        itemReportStore.setOldCurrent(itemId, oldStateId);
        itemReportStore.setNewCurrent(itemId, newStateId);

        if (activeForksUndone != null && activeForksUndone.contains(itemId)) {
            itemReportStore.setProposedCurrent(itemId, newStateId);
            itemReportStore.setMergeState(itemId, newStateId);
            itemReportStore.setCommonAncestor(itemId, newStateId);
        } else if (conflict != null) {
            itemReportStore.setProposedCurrent(itemId, conflict.getProposedContributorStateId());
            itemReportStore.setMergeState(itemId, conflict.getMergeStateId());
            itemReportStore.setCommonAncestor(itemId, conflict.getCommonAncestorStateId());
        } else {
            itemReportStore.setProposedCurrent(itemId, null);
            itemReportStore.setMergeState(itemId, null);
            itemReportStore.setCommonAncestor(itemId, null);
        }
    }

    /**
     * Computes undo targets for the candidates against the target change sets. When the target
     * state equals the currently selected state, both null counting as equal, the change only
     * restores the selection; it is recorded as a proactive undo and removed.
     */
    private void determineProactiveUndos(Map<UUID, IVersionableHandle> candidatesForOptimisticUndo)
            throws TeamRepositoryException {
        // determine proactive undos: changes that bring the item back to its selected state

        if (candidatesForOptimisticUndo.isEmpty())
			return;

        List<ChangeSet> allTargetActives = changeTracker.getAllTargetActives();
        ChangeSet[] targets = allTargetActives.toArray(new ChangeSet[allTargetActives.size()]);

        List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>(candidatesForOptimisticUndo.values());
        DetermineUndoStatesOperation op = new DetermineUndoStatesOperation(wce, targets, handles,
                existingConflicts, rtc);
        DetermineUndoStatesOperation.Result r = op.run();
        List<VersionableHandle> targetStatesForUndo = r.getHandles();

        Set<UUID> successfulToRemove = new HashSet<UUID>(candidatesForOptimisticUndo.size());
        // The operation returns one target per input handle in the same order, so index i pairs
        // handle and target.
        for (int i = 0; i < handles.size(); i++) {
            IVersionableHandle handle = handles.get(i);
            UUID itemId = handle.getItemId();
            IVersionableHandle targetState = targetStatesForUndo.get(i);
            // this was done implicitly
            UUID selectedCurrent = itemReportStore.getSelectedCurrent(itemId);
            if (targetState == null && selectedCurrent == null) {
                recognizeImplicitUndo(successfulToRemove, itemId, targetState);
            } else if (targetState != null && targetState.getStateId().equals(selectedCurrent)) {
                // calculated the same value, we've been implicitly undone
                recognizeImplicitUndo(successfulToRemove, itemId, targetState);
            }
        }

        if (!successfulToRemove.isEmpty()) {
            itemInfo.addItemsToProactivelyUndo(successfulToRemove);

            for (UUID itemId : successfulToRemove) {
                IVersionableHandle itemHandle = itemInfo.getAffectedItem(itemId);
                Change change = (Change) changeTracker.getUpdatableChange(itemId);
                removeChangeForUndo(itemHandle, change);
            }
        }
    }

    /**
     * Creates the target map on first use; earlier undos may already have created it in
     * calculateUndoTargetStates.
     */
    private void recognizeImplicitUndo(Set<UUID> successfulToRemove, UUID itemId, IVersionableHandle targetState) {
        successfulToRemove.add(itemId);
        if (targetStatesForUndoMap == null) {
            targetStatesForUndoMap = new HashMap<UUID, VersionableHandle>();
        }
        targetStatesForUndoMap.put(itemId, (VersionableHandle) targetState);
    }

    /**
     * Removes the first change for the item from its target change set, then points the report's
     * new state at the undo target when one is known.
     */
    private void removeChangeForUndo(IVersionableHandle s, Change change) {
        for (ListIterator li = changeTracker.getTargetActive(s.getItemId()).changes().listIterator(); li
                .hasNext();) {
            Change c = (Change) li.next();
            if (c.getItem().sameItemId(change.getItem())) {
                li.remove();
                break;
            }
        }
        VersionableHandle targetState = targetStatesForUndoMap.get(s.getItemId());
        if (targetState != null)
			itemReportStore.setNewCurrent(s.getItemId(), targetState.getStateId());
    }

    /**
     * A mark-as-merged item keeps whatever is currently selected, so its full state is fetched and
     * tracked. An item with no selected state is treated as deleted instead.
     */
    private void calculateStatesForExplicitConflictResolutions() throws TeamRepositoryException {
        for (IVersionableHandle sh : itemInfo.getMarkAsMerges()) {
            // if the current state is deleted, you cannot be marked as merged
            StateSelection currentSelection = extendedStateSelections.get(sh.getItemId());
            if (currentSelection.getState() == null) {
                // treat the item as deleted instead
                itemInfo.implyDeletion(sh.getItemId());
            } else {
                IVersionableHandle stateHandle = SCMItemUtil.createVersionableHandle((ItemType) sh.getItemType(), sh
                        .getItemId(), currentSelection.getState());
                Versionable s = (Versionable) rtc.scmItemService().fetchStateTrusted(stateHandle,
                        IScmItemService.COMPLETE);
                stateTracker.updateItem(sh.getItemId(), s.getStateId(), s.getName(), s.getParentId());
                stateCache.store(s);
            }
        }
    }

    /**
     * Each undone item must already have a change in a target change set; otherwise the error
     * names its path, or the unknown path is logged before a generic error. A change with merges
     * cannot be undone when its path is known. Target states are then tracked, a null target
     * implies deletion, and selections are fetched again for the changed item set.
     */
    private void inspectItemsToBeUndone() throws TeamRepositoryException {
        // determine the target states for undo

        if (itemInfo.containsUndos()) {
            Set<UUID> itemIds = changeTracker.getUpdatableItemIds();
            for (UUID itemId : itemInfo.getUndoneItemIds()) {
                if (!itemIds.contains(itemId)) {
                    String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, itemInfo
                            .getAffectedItem(itemId), rtc);
                    if (pathOrNull != null) {
                        throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("CommitOperation.2"), pathOrNull), itemInfo.getAffectedItem(itemId)); //$NON-NLS-1$
                    } 
                    TeamRepositoryException tre = IExceptionFactory.DEFAULT_EXCEPTION_FACTORY
                            .createException(Messages.getString("CommitOperation.24")); //$NON-NLS-1$
                    ConfigurationUtils.logUnknownPath(tre, configHandle, itemInfo.getAffectedItem(itemId), rtc);
                    throw tre;
                } 
                Change c = (Change) changeTracker.getUpdatableChange(itemId);
                if (!c.getMerges().isEmpty()) {
                    String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, c.getItem(), rtc);
                    IItemInfoData data = IItemInfoData.FACTORY.create(workspaceHandle, component, c.getItem(), pathOrNull);
                    if (pathOrNull != null) {
                        throw HistoryGraphUtil.getNWayForkFactory().createException(NLS.bind(Messages.getString("CommitOperation.3"), pathOrNull), data); //$NON-NLS-1$
                    } 
                }
            }
            List<VersionableHandle> targetStatesForUndo = calculateUndoTargetStates();

            List<IVersionableHandle> undoneItems = itemInfo.getUndoneItems();
            for (int i = 0; i < undoneItems.size(); i++) {
                VersionableHandle targetState = targetStatesForUndo.get(i);
                if (targetState != null) {
                    Versionable s = (Versionable) rtc.scmItemService().fetchStateTrusted(targetState,
                            IScmItemService.COMPLETE);
                    stateTracker.updateItem(s.getItemId(), s.getStateId(), s.getName(), s.getParentId());
                    stateCache.store(s);
                } else {
                    itemInfo.implyDeletion(undoneItems.get(i).getItemId());
                }
            }
            // fetch the selections that we plan to modify
            fetchStateSelections(itemInfo.getAffectedItems());
        }
    }

    /**
     * Runs the undo state computation for the undone items, keeps the fork resolutions it reports,
     * and maps each item to its target by position, because the result list matches the input
     * order.
     */
    private List<VersionableHandle> calculateUndoTargetStates() throws TeamRepositoryException {
        List<ChangeSet> allTargetActives = changeTracker.getAllTargetActives();

        ChangeSet[] targets = allTargetActives.toArray(new ChangeSet[allTargetActives.size()]);
        List<IVersionableHandle> undoItemHandles = itemInfo.getUndoneItems();
        DetermineUndoStatesOperation op = new DetermineUndoStatesOperation(wce, targets, undoItemHandles,
                existingConflicts, rtc);
        DetermineUndoStatesOperation.Result result = op.run();
        List<VersionableHandle> targetStatesForUndo = result.getHandles();
        activeForksUndone = result.getPotentialConflictResolutions();

        targetStatesForUndoMap = new HashMap<UUID, VersionableHandle>(targetStatesForUndo.size());
        for (int i = 0; i < undoItemHandles.size(); i++) {
            targetStatesForUndoMap.put(undoItemHandles.get(i).getItemId(), targetStatesForUndo.get(i));
        }
        return targetStatesForUndo;
    }

    /**
     * A reverted item's handle carries the state to return to, so that state's name and parent are
     * cached and tracked directly.
     */
    private void inspectedItemsToBeSelected() throws TeamRepositoryException {

        // grab all the items that are marked as revert and record their states
        List<IVersionableHandle> revertedItemStateHandles = itemInfo.getRevertedItems();
        StateUtils.fetchVersionableProperties(revertedItemStateHandles, rtc, stateCache);
        for (IVersionableHandle sh : revertedItemStateHandles) {
            UUID stateId = sh.getStateId();
            stateTracker.updateItem(sh.getItemId(), stateId, stateCache.getName(stateId),
                    stateCache.getParent(stateId));
        }
    }

    /**
     * For each change set in the commit, checks every other active change set in the workspace for
     * items this commit wants to change; the first overlap stops the commit. A subtree descendant
     * raises the delete-subtree overlap, and any other item raises
     * ItemAlreadyInActiveChangeSetException naming both change sets.
     */
    protected void scanTargetActivesForOverlap() throws TeamRepositoryException {
        for (UUID csId : changeTracker.getChangeSetsIds()) {
            Set<UUID> itemsIds = changeTracker.getItemsForChangeSet(csId);
            for (ChangeSet cset : changeTracker.getActiveChangeSets()) {
                if (!cset.getItemId().equals(csId)) {
                    Set<UUID> itemIdsForChangeSet = ConfigUtil.affectedItemIds(cset);
                    itemIdsForChangeSet.retainAll(itemsIds);
                    if (!itemIdsForChangeSet.isEmpty()) {
                        // Only one overlapping item is reported, taken from the set's iteration
                        // order.
                        UUID itemId = itemIdsForChangeSet.iterator().next();
                        IVersionableHandle item = itemInfo.getAffectedItem(itemId);
                        String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, item, rtc);
                        if (itemInfo.isDeleteSubtreeDescendant(itemId)) {
                            String message = (pathOrNull == null) ? Messages.getString("CommitOperation.16") //$NON-NLS-1$
                                    : NLS.bind(Messages.getString("CommitOperation.4"), pathOrNull); //$NON-NLS-1$
                            throw DELTREE_OVERLAP.createException(message, item);
                        } else {
                            ItemOverlapData data = ScmDtoFactory.eINSTANCE.createItemOverlapData();
                            data.setItem(item);
                            data.setPath(pathOrNull);
                            data.setTargetChangeSet(changeTracker.getTargetActive(itemId));
                            data.setOtherChangeSet(cset);
                            String message = (pathOrNull == null) ? Messages.getString("CommitOperation.16") //$NON-NLS-1$
                                    : NLS.bind(Messages.getString("CommitOperation.5"), pathOrNull); //$NON-NLS-1$
                            throw new ItemAlreadyInActiveChangeSetException(message, data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands each folder deleted with its subtree into deletions of all descendants reached
     * through the current selections. Affected items that move to another parent are excluded from
     * the walk so they survive. Write permission failures are collected per folder and reported
     * together at the end, after every folder has been processed.
     */
    private void initializeDeleteSubtrees() throws TeamRepositoryException {

        if (!itemInfo.containsDeleteSubtrees())
			return;

        Set<UUID> childrenThatMoved = new HashSet<UUID>();
        for (UUID itemId : itemInfo.getAffectedItemIds()) {
            // The root folder is skipped; it has no parent to compare.
            if (component.getRootFolder().getItemId().equals(itemId))
				continue;
            StateSelection ss = extendedStateSelections.get(itemId);
            if (ss != null && ss.getState() != null) {
                UUID oldParent = ss.getParent();
                UUID newParent = stateTracker.getParentId(itemId);
                // Only items with a known old and new parent can count as moved out of the
                // subtree.
                if (oldParent != null && newParent != null) {
                    if (!oldParent.equals(newParent)) {
                        childrenThatMoved.add(itemId);
                    }
                }
            }
        }

        // if a delete operation is in here, add in all of the children being deleted...all the way down...
        List<IFolderHandle> deltreeItemHandles = itemInfo.getDeleteSubtreeItems();
        List<NameItemPair> failedDeletes = new ArrayList<NameItemPair>(2);
        for (int i = 0; i < deltreeItemHandles.size(); i++) {
            IFolderHandle fh = deltreeItemHandles.get(i);
            // Deleting the root folder's subtree is refused before any traversal.
            if (component.getRootFolder().sameItemId(fh)) {
                throw new IllegalRootFolderModificationException(Messages.getString("CommitOperation.6")); //$NON-NLS-1$
            }
            UUID itemId = fh.getItemId();
            DeleteSubtreeStateSelectionVisitor visitor = new DeleteSubtreeStateSelectionVisitor(fh,
                    childrenThatMoved);
            rtc.visitStateSelectionsForItemsAndDescendants(configHandle, Collections.singletonList((VersionableHandle) fh), visitor);
            List<IVersionableHandle> allChildHandles = visitor.getResult();
            try {
                rtc.validateWriteAccess(component, allChildHandles.toArray(new IVersionableHandle[allChildHandles.size()]));
            } catch (VersionablePermissionDeniedException e) {
                NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
                nameItemPair.setItem(fh);
                nameItemPair.setName(visitor.getRootName());
                failedDeletes.add(nameItemPair);
            } catch (PermissionDeniedException e) {
                NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
                nameItemPair.setItem(fh);
                nameItemPair.setName(visitor.getRootName());
                failedDeletes.add(nameItemPair);
            }           

            // as an update state selection may have occurred first, it may have moved the item we're deleting
            Set<UUID> potentiallyMovedChildrenIds = ConfigUtil.getItemIds(allChildHandles);
            potentiallyMovedChildrenIds.retainAll(itemInfo.getAffectedItemIds());
            if (!potentiallyMovedChildrenIds.isEmpty()) {
                Map<UUID, VersionableHandle> childMap = ConfigUtil.tableForItems(allChildHandles);
                for (UUID childId : potentiallyMovedChildrenIds) {
                    UUID stateId = stateTracker.getState(childId);
                    StateSelection ss = extendedStateSelections.get(childId);
                    if (stateId == null) {
                        VersionableHandle v = childMap.get(childId);
                        String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, v, rtc);
                        String message = (pathOrNull == null) ? Messages.getString("CommitOperation.15") //$NON-NLS-1$
                                : NLS.bind(Messages.getString("CommitOperation.7"), pathOrNull); //$NON-NLS-1$
                        throw DELTREE_OVERLAP.createException(message, v);
                    }
                    UUID newParent = stateCache.getParent(stateId);
                    if (!ss.getParent().equals(newParent)) {
                        VersionableHandle v = childMap.get(childId);
                        String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, v, rtc);
                        String message = (pathOrNull == null) ? Messages.getString("CommitOperation.15") //$NON-NLS-1$
                                : NLS.bind(Messages.getString("CommitOperation.8"), pathOrNull); //$NON-NLS-1$
                        throw DELTREE_OVERLAP.createException(message, v);
                    }
                }
            }
            // the folder and its descendants are converted into deletions
            itemInfo.implyDeletion(itemId);
            UUID csItemId = changeTracker.getChangeSetIdForItem(itemId);
            for (Iterator j = allChildHandles.iterator(); j.hasNext();) {
                VersionableHandle child = (VersionableHandle) j.next();
                UUID childId = child.getItemId();
                if (!potentiallyMovedChildrenIds.contains(childId)) {
                    itemInfo.addDeleteSubtreeDescendant(child);
                    changeTracker.updateMappings(csItemId, childId);
                }
            }
            Collection<IVersionableHandle> toBeFetched = new ArrayList<IVersionableHandle>(allChildHandles);
            toBeFetched.add(fh);
            // Selections for the new descendants are fetched so later steps find them in
            // extendedStateSelections.
            fetchStateSelections(toBeFetched);
        }

        if (!failedDeletes.isEmpty()) {
            String userId = rtc.getLoggedInContributor().getUserId();
            String message;
            // One failed folder gets a message with its name; several get the general message.
            if (failedDeletes.size() == 1) {
                message = NLS.bind(Messages.getString("CommitOperation.18"), new String[] { userId,
                        failedDeletes.get(0).getName(),
                        component.getName() }, new Object[0]);
            } else {
                message = NLS.bind(Messages.getString("CommitOperation.19"), userId, new Object[] { component
                .getName() });
            }
            List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>(failedDeletes.size());
            for (NameItemPair pair : failedDeletes) {
                versionables.add(pair.getItem());
            }
            UUID repoId = rtc.repositoryItemService().getRepositoryRoot().getItemId();
            if (CompatibilityUtil.isPre40xClient()) {
                throw new PermissionDeniedException(message);
            }
            VersionablePermissionDeniedException ex = VersionablePermissionDeniedException.exceptionFor(message,
                    repoId, workspaceHandle, component, versionables, true);
            VersionablePermissionDeniedExceptionData data = (VersionablePermissionDeniedExceptionData) ex.getData();
            String aml = getAml(message, Messages.getString("CommitOperation.20"), repoId, failedDeletes);
            if (aml != null) {
                data.setAml(aml);
            }
            throw ex;
        }
    }

    /**
     * Builds the XML detail for a permission error. It holds the message text, a paragraph binding
     * a bold link to the component into componentBinding, and a bullet list of items. Each item is
     * labelled by its path, or by its name when the path cannot be found; the document is then
     * serialized.
     */
    private String getAml(String text, String componentBinding, UUID repoId, List<NameItemPair> items)
            throws TeamRepositoryException {
        Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
        Text message = doc.createTextNode(text);
        desc.appendChild(message);
        Element probPara = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
        IComponentHandle componentHandle = (IComponentHandle) component.getItemHandle();
        Element compLink = AdvisorDetailConstants.makeComponentLink(doc, component.getName(),
                repoId, componentHandle, component.getName(), workspace);
        Element boldCompLink = doc.createElement("b");
        boldCompLink.appendChild(compLink);
        UnifiedProcessDescriptionUtil.xmlBind(doc, probPara, componentBinding, new Object[] { boldCompLink });

        Element versionableList = AdvisorDetailConstants.makeList(doc, AdvisorDetailConstants.ListType.BULLETS);

        for (NameItemPair pair : items) {
            String label = ConfigurationUtils.getPathOrNull(configHandle, pair.getItem(), rtc);
            if (label == null) {
                label = pair.getName();
            }
            VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc,
                    repoId, workspaceHandle, componentHandle, pair.getItem(), label);
        }
        desc.appendChild(versionableList);

        return UnifiedProcessDescriptionUtil.serializeDoc(doc);
    }

    private void fetchStateSelections(Collection<IVersionableHandle> toBeFetched) throws TeamRepositoryException {
        rtc.retrieveStateSelections(configHandle, toBeFetched, extendedStateSelections, 14);
    }

    private void fetchNewParentSelections(Collection<IVersionableHandle> toBeFetched) throws TeamRepositoryException {
        rtc.retrieveStateSelections(configHandle, toBeFetched, extendedStateSelections, 6);
    }

    /**
     * Each predecessor info must belong to an affected item and be internally consistent, and
     * every mark-as-merged item must have one.
     */
    private void initializePredecessorInfos() throws TeamRepositoryException {
        for (PredecessorInfo p : itemInfo.getPredecessorInfos()) {
            UUID itemId = p.getItemId();
            if (!itemInfo.isAffectedItem(itemId)) {
                throw new TeamRepositoryException(new IllegalArgumentException("Predecessor info for " + itemId
                        + " does not correspond with supplied items."));
            } 
            if (!p.isValid()) {
                throw new TeamRepositoryException(new IllegalArgumentException(
                "PredecessorInfo#itemId does not mach item id of predecessor attribute."));
            }
        }
        if (!itemInfo.getPredecessorInfoItemIds().containsAll(itemInfo.getMarkAsMergedIds())) {
            throw new TeamRepositoryException(new IllegalArgumentException(
                    "Mark As Merged list contains elements which do not have predecessor information supplied."));
        }
    }

    /**
     * Rejects deletion of the component's root folder.
     */
    private void initializeDeletions() throws TeamRepositoryException {
        for (IVersionableHandle vh : itemInfo.getDeletedItems()) {
            if (component.getRootFolder().sameItemId(vh)) {
                throw new TeamRepositoryException(Messages.getString("CommitOperation.9")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Each saved item must be a working copy that passes its constraints. Registered property
     * participants validate deep copies, so they cannot alter the items themselves. Incomplete
     * items are completed from their current selection. Names and parents are then checked; the
     * root must have neither. Finally each parent is tracked and everything is saved.
     */
    private void initializeSaves() throws TeamRepositoryException {
        for (IVersionable item : itemInfo.getSavedItems()) {
            if (!item.isWorkingCopy()) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

            item.setContextId(IContext.APPLICATION_MANAGED);
            IStatus status = IItemValidator.INSTANCE.validateConstraints(item);

            if (!status.isOK()) {
                throw SCMItemUtil.buildConstraintException(item, status);
            }
        }
        
        boolean alreadyFetched = false;
        // Iterating over a separate list lets the loop replace items in the saved list without a
        // ConcurrentModificationException.
        List<IVersionable> clonedList = new ArrayList(itemInfo.getSavedItems());
        Collection<IVersionablePropertyParticipant> participants = PropertyParticipantRegistry.getInstance().getValidators();
        
        if(!participants.isEmpty())
        {
            Collection<IVersionable> clone = EcoreUtil.copyAll(clonedList);
            for(IVersionablePropertyParticipant validator : participants)
                validator.validateItems(clone.toArray(new IVersionable[clone.size()]));
        }
        
        for (IVersionable item : clonedList) {
            if (!item.isComplete()) {
                // Selections for all saved items are fetched once, on the first incomplete item.
                if (!alreadyFetched) {
                    Collection<IVersionableHandle> handles = new ArrayList<IVersionableHandle>();
                    handles.addAll(itemInfo.getSavedItems());
                    fetchStateSelections(handles);
                    alreadyFetched = true;
                }
                // An incomplete item with no selection is new and has no full state to complete it
                // from.
                if (!extendedStateSelections.containsKey(item.getItemId())) {

                    throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(
                            "New Versionable " + item.getItemId().getUuidValue() + " cannot be committed because it is not complete");
                } 
                IVersionable v = ConfigurationUtils.convertItemToFullState(item,
                        extendedStateSelections, rtc);
                if (v != item) {
                    itemInfo.getSavedItems().remove(item);
                    itemInfo.getSavedItems().add(v);
                    item = v;
                }
            }
            if (!item.sameItemId(component.getRootFolder())) {
                String name = item.getName();
                if (item.getParent() == null) {
                    throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(Messages
                            .getString("CommitOperation.12"), item); //$NON-NLS-1$
                } else if (name == null || name.equals("")) { //$NON-NLS-1$
                    throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(Messages
                            .getString("CommitOperation.13"), item); //$NON-NLS-1$
                } 
                IInternalScmService service = rtc.service(IInternalScmService.class);
                // A trailing space is rejected unless the service allows it.
                if (name.endsWith(" ") && !service.allowTrailingSpaceInFilename()) { //$NON-NLS-1$
                    throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(Messages
                            .getString("CommitOperation.26"), item); //$NON-NLS-1$
                } 
                String illegalCharString = service.getIllegalFilenameCharacters();
                
                char[] illegalCharacters = null;
                // A null character list from the service means no characters are forbidden.
                if(illegalCharString == null){
                    illegalCharacters = new char[0];
                }else{
                    illegalCharacters = illegalCharString.toCharArray();
                }
                
                char[] nameChars = name.toCharArray();
                
                // Any forbidden character anywhere in the name fails; for example, forbidden ":"
                // with name "a:b" throws.
                for(char illegal : illegalCharacters)
                    for(char c : nameChars)
                        if(illegal == c)
                            throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(
                                    Messages.getString("CommitOperation.27"), item); //$NON-NLS-1$
                 
            } else {
                if (item.getParent() != null) {
                    throw ROOT_FOLDER_FACTORY.createException(Messages.getString("CommitOperation.10")); //$NON-NLS-1$
                } 
                String name = item.getName();

                if (name != null && !name.equals("")) { //$NON-NLS-1$
                    throw ROOT_FOLDER_FACTORY.createException(Messages.getString("CommitOperation.11")); //$NON-NLS-1$
                }
            }
            // Parent ids are tracked for every saved item so later permission and parent steps can
            // group by parent.
            stateTracker.updateParentInfo(item.getItemId(), ((Versionable) item).getParentId());
        }
        saveVersionables();
    }

    /**
     * The kind is computed from the cached properties and full states of both states, so both must
     * be fetched before this is called.
     */
    private Change createChange(IVersionableHandle itemHandle, UUID oldState, UUID newState) {
        Change change = ScmFactory.eINSTANCE.createChange();
        change.setItem(itemHandle);
        change.setKind(calculateChangeKind(itemHandle, oldState, newState));
        change.setBefore(oldState);
        change.setAfter(newState);
        return change;
    }

    /**
     * Feeds the calculator from this commit's caches; a state missing from them reaches the
     * calculator as a null name, parent or object.
     */
    private ChangeKindCalculator changeKindCalculator = new ChangeKindCalculator() {
        @Override
        protected UUID getParent(UUID stateId) {
            return stateCache.getParent(stateId);
        }

        @Override
        protected String getName(UUID stateId) {
            return stateCache.getName(stateId);
        }

        @Override
        protected EObject getEObject(UUID stateId) {
            return (EObject) beforeAndAfterStates.get(stateId);
        }
    };

    private int calculateChangeKind(IVersionableHandle itemHandle, UUID oldState, UUID newState) {
        return changeKindCalculator.calculateChangeKind(itemHandle, oldState, newState);
    }

    /**
     * Keeps the before state, sets the new after state and recomputes the kind of the change and
     * of every merge against it.
     */
    private void reviseChange(Change change, UUID newStateId) throws TeamRepositoryException {
        IVersionableHandle beforeState = change.beforeState();
        UUID oldStateId = beforeState == null ? null : beforeState.getStateId();
        change.setAfter(newStateId);
        change.setKind(calculateChangeKind(change.item(), oldStateId, newStateId));
        updateMergeChangeKinds(change);
    }

    /**
     * Each merge's kind is recomputed from its own state to the change's new after state.
     */
    private void updateMergeChangeKinds(Change change) {
        UUID afterState = change.getAfter();
        for (MergeState m : change.getMerges()) {
            UUID before = m.getState();
            m.setKind(calculateChangeKind(change.item(), before, afterState));
        }
    }

    /**
     * Adds the state as a merge only if no merge already holds it, so repeated calls for the same
     * conflict add one merge; its kind runs from that state to the tracked state.
     */
    private void addToMerges(Change change, UUID stateId) {
        Set<UUID> existingMergeStates = new HashSet<UUID>(change.getMerges().size());
        for (Iterator<MergeState> i = change.getMerges().iterator(); i.hasNext();) {
            MergeState m = i.next();
            existingMergeStates.add(m.getState());
        }
        if (!existingMergeStates.contains(stateId)) {
            MergeState mergeState = ScmFactory.eINSTANCE.createMergeState();
            mergeState.setState(stateId);
            mergeState.setKind(calculateChangeKind(change.item(), stateId, stateTracker.getState(change
                    .getItem().getItemId())));
            change.getMerges().add(mergeState);
        }
    }

    /**
     * Added items that already have permissions keep them. The rest take the read context of their
     * nearest parent that has one, searching up through parents that are new themselves. Items are
     * grouped by read context id and saved with one call per group, and the method returns early
     * when nothing remains to assign.
     */
    private void updateItemPermissions() throws TeamRepositoryException {

        Set<UUID> added = itemInfo.getItemsAdded();
        Map<UUID, Set<UUID>> parentChildMap = new HashMap<UUID, Set<UUID>>();

        if (added.isEmpty()) {
            return;
        } 
        // permissions the added items already have
        IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
        IVersionablePermissionsReport[] itemReports = vpp.getPermissions(rtc, component.getItemId(), added
                .toArray(new UUID[added.size()]), false);
        Map<UUID, IPermissionContextProvider> itemPermissions = new HashMap<UUID, IPermissionContextProvider>();
        for (IVersionablePermissionsReport report : itemReports) {
            for (Object o : report.getItemsIds()) {
                itemPermissions.put((UUID) o, report.getContext());
            }
        }
        // group the new items without permissions by their parent
        for (UUID itemId : added) {
            if (!itemPermissions.containsKey(itemId)) {

                UUID parentId = stateTracker.getParentId(itemId);
                Set<UUID> newChildren = parentChildMap.get(parentId);
                if (newChildren == null) {
                    newChildren = new HashSet<UUID>();
                    parentChildMap.put(parentId, newChildren);
                }
                newChildren.add(itemId);
            }
        }
        if (parentChildMap.isEmpty())
			return;

        Map<UUID, IPermissionContextProvider> parentPermissions = new HashMap<UUID, IPermissionContextProvider>();
        Map<UUID, IPermissionContextProvider> permissionContexts = new HashMap<UUID, IPermissionContextProvider>();

        UUID[] parentIds = parentChildMap.keySet().toArray(new UUID[parentChildMap.size()]);
        IVersionablePermissionsReport[] parentReports = vpp.getPermissions(rtc, component.getItemId(),
                parentIds, false);
        for (IVersionablePermissionsReport report : parentReports) {
            // Only parent reports with a read context are usable; permissionContexts maps that
            // context id back to the full provider for the save calls.
            if (report.getContext() != null && report.getContext().getReadContext() != null) {
                for (Object o : report.getItemsIds()) {
                    parentPermissions.put((UUID) o, report.getContext());
                    permissionContexts
                            .put(report.getContext().getReadContext().getItemId(), report.getContext());
                }
            }
        }

        if (parentPermissions.isEmpty())
			return;

        Map<UUID, Set<UUID>> perms2Items = new HashMap<UUID, Set<UUID>>();

        for (UUID itemId : added) {
            if (!itemPermissions.containsKey(itemId)) {
                IPermissionContextProvider context = getParentPermissionsFor(itemId, parentChildMap,
                        parentPermissions);
                // An item whose chain of parents yields no read context is left without
                // permissions.
                if (context != null && context.getReadContext() != null) {
                    Set<UUID> items = perms2Items.get(context.getReadContext().getItemId());
                    if (items == null) {
                        items = new HashSet<UUID>();

                        perms2Items.put(context.getReadContext().getItemId(), items);
                    }
                    items.add(itemId);
                }
            }
        }

        for (Map.Entry<UUID, Set<UUID>> entry : perms2Items.entrySet()) {
            IPermissionContextProvider vpr = permissionContexts.get(entry.getKey());
            vpp.savePermissions(rtc, component.getItemId(), entry.getValue().toArray(
                    new UUID[entry.getValue().size()]), vpr);
        }

    }

    /**
     * Looks up the parent's context; if the parent has none and is itself a new item under this
     * commit, it recurses to the grandparent and stores the result. For example, with C in new
     * folder B under existing A, C resolves through B to A's context, and B is then cached with
     * it.
     */
    private IPermissionContextProvider getParentPermissionsFor(UUID itemId, Map<UUID, Set<UUID>> parentChildMap,
            Map<UUID, IPermissionContextProvider> perms) {
        UUID parentId = stateTracker.getParentId(itemId);
        if (parentId == null)
			return null;
        // check to see if we've already fetched for this item

        IPermissionContextProvider ppr = perms.get(parentId);

        if (ppr == null) {
            // Storing the result, even null, means each parent is resolved only once.
            if (!perms.containsKey(parentId)) {
                if (parentChildMap.containsKey(parentId)) {
                    // the parent is new as well, take the permissions from further up
                    ppr = getParentPermissionsFor(parentId, parentChildMap, perms);
                    perms.put(parentId, ppr);
                }
            }
            return ppr;
        } 
        return ppr;

    }

    /**
     * Updates the current patch after the commit. Returns false when there is no patch; otherwise
     * every affected item that has a change in the patch must belong to the patch's target change
     * set. The result says whether the patch changed.
     */
    private boolean updateCurrentPort(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        boolean hasStructuralChanges = !itemInfo.getItemsAdded().isEmpty()
                || !itemInfo.getItemsMoved().isEmpty() || !itemInfo.getItemsDeleted().isEmpty();
        UpdateCurrentPatchAfterCommitOperation op = new UpdateCurrentPatchAfterCommitOperation(rtc, wce,
                itemInfo.getAffectedItemsMap(), itemInfo.getItemsMoved(), itemInfo.getUndoneItems(), hasStructuralChanges);
        ICurrentPatch currentPort = op.run(monitor);
        if (currentPort == null) {
            return false;
        } 
        Set<UUID> currentPortChangeIds = new HashSet<UUID>();
        for (IVersionableChange change : currentPort.getVersionableChanges()) {
            currentPortChangeIds.add(change.getId());
        }
        currentPortChangeIds.retainAll(itemInfo.getAffectedItemIds());
        if (!currentPortChangeIds.isEmpty()) {
            for (UUID itemId : currentPortChangeIds) {
                UUID changeSetId = changeTracker.getChangeSetIdForItem(itemId);
                if (!changeSetId.equals(currentPort.getTargetChangeSet().getItemId())) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getString("CommitOperation.25"), //$NON-NLS-1$
                            currentPort.getVersionableChange(itemId).getName()));
                }
            }
        }
        return op.isCurrentPortChanged();
    }

    /**
     * Collects every descendant of one folder from the configuration's selections, leaving out the
     * folder itself and any item listed as moved elsewhere along with that item's subtree. It also
     * records the folder's name for error messages.
     */
    private final class DeleteSubtreeStateSelectionVisitor extends ScmTransactionContext.StateSelectionVisitor {

        private final IFolderHandle folderHandle;
        private final Set<UUID> potentialDuplicateKids;
        private final List<IVersionableHandle> result;
        private String rootName;

        private DeleteSubtreeStateSelectionVisitor(IFolderHandle folderHandle, Set<UUID> potentialDuplicateKids) {
            this.folderHandle = folderHandle;
            this.potentialDuplicateKids = potentialDuplicateKids;
            this.result = new ArrayList<IVersionableHandle>();
        }

        /**
         * The folder's own selection is seen during the walk, which is where its name comes from.
         */
        public boolean visit(StateSelection ss) throws TeamRepositoryException {
            if (ss.getItem().sameItemId(folderHandle)) {
                rootName = ss.getName();
            }
            return super.visit(ss);
        }

        /**
         * Returning true descends further, which happens only for folders; excluded items return
         * false, so their children are never visited.
         */
        protected boolean visit(IVersionableHandle handle) throws TeamRepositoryException {
            if (potentialDuplicateKids.contains(handle.getItemId())) {
                return false;
            } 
            if (!handle.sameItemId(folderHandle)) {
                result.add(handle);
            }
            return handle instanceof IFolderHandle;
        }

        public List<IVersionableHandle> getResult() {
            return result;
        }

        public String getRootName() {
            return rootName;
        }
    }

    /**
     * Options that widen what a commit may do; without AllowSubcomponentChanges the subcomponent
     * data file cannot be deleted.
     */
    public static enum Option {
        AllowSubcomponentChanges;
    }

    /**
     * What a commit returns: the update report, the component, and whether the caller must
     * validate the whole history or only the target change sets.
     */
    public static class Result {
        private final UpdateReport report;
        private final boolean allHistory;
        private final IComponentHandle component;

        public Result(UpdateReport report, IComponentHandle component,
                List<IChangeSet> changeSetsToValidate, boolean validateAllHistory) {
            this.report = report;
            this.allHistory = validateAllHistory;
            this.component = component;
        }

        public UpdateReport getReport() {
            return report;
        }

        public boolean validateAllHistory() {
            return allHistory;
        }

        public IComponentHandle getComponent() {
            return component;
        }
    }
}
