/*
 * Builds a current patch for one component entry, either from a completed change set or from a
 * list of versionable change inputs. It creates an empty target change set and one
 * VersionableChange per item, then applies resolve, unresolve, reparent and undo operations by
 * committing into that target change set. Item states live in per-item tables (before, after,
 * configuration, latest, working copy) backed by a shared VersionableStateCache, and the inner
 * PathProvider caches configuration paths by item id. Each batch of operations is queued on a
 * CommitAssistant, which marks changes resolved, commits once, refreshes latest states and
 * recomputes paths and flags. A create method or initialize must run before any state getter,
 * because getState throws for a state that is not already cached.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.ProducesOrphansInConfigurationException;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSource;
import com.ibm.team.scm.common.internal.dto2.CurrentPatch;
import com.ibm.team.scm.common.internal.dto2.MoveChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.VersionableChange;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.extension.patch.PatchParticipantRegistry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.GapUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;

import java.util.ArrayList;
import java.util.Arrays;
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
 * One context serves one patch: the state tables below grow across calls, and currentPort stays
 * null until a create method has finished building the patch or initialize(ICurrentPatch, Set) has
 * been called.
 */
public class CurrentPatchContext implements ICurrentPatchContext {
	
	/**
	 * Item ids whose before, after and configuration entries have already been recorded;
	 * ensureInitialized uses it to load an item on first access once a patch exists.
	 */
	private final Set<UUID> initializedVersionables = new HashSet<UUID>();

	/**
	 * Created on the first initialization and sized from that first batch only; every state handle
	 * placed in the tables below must be fetched into it before getState reads it, or getState
	 * throws IllegalStateException.
	 */
	private VersionableStateCache stateCache;
	/**
	 * State handles keyed by item id; an item with no entry has no before state (or, in
	 * afterStates, no after state), and the getters then return null.
	 */
	private final Map<UUID, IVersionableHandle> beforeStates = new HashMap<UUID, IVersionableHandle>();
	private final Map<UUID, IVersionableHandle> afterStates = new HashMap<UUID, IVersionableHandle>();
	/**
	 * State the component's configuration currently selects for each item; absent when the
	 * configuration does not contain the item.
	 */
	private final Map<UUID, IVersionableHandle> configurationStates = new HashMap<UUID, IVersionableHandle>();
	/**
	 * State the item has after this patch's commits so far: at first the configuration state, or
	 * the after state recorded in the target change set, then refreshed after every commit; a
	 * missing entry means the item does not exist there.
	 */
	private final Map<UUID, IVersionableHandle> latestStates = new HashMap<UUID, IVersionableHandle>();
	/**
	 * Editable copies handed out by getWorkingCopy; getLatestState prefers these, so edits are
	 * visible to later steps before they are committed.
	 */
	private final Map<UUID, IVersionable> workingCopies = new HashMap<UUID, IVersionable>();
	/**
	 * Items recorded through handleMove; the key set feeds the moved-folder path repair after each
	 * commit, and hasStructuralChanges reports whether it is non-empty.
	 */
	private final Map<UUID, IVersionableHandle> movedVersionables = new HashMap<UUID, IVersionableHandle>();
	/**
	 * Entry whose workspace, component, configuration and history graph every query, access check
	 * and commit in this class targets.
	 */
	private final ComponentEntry entry;
	
	/**
	 * Collects one batch of edits for the target change set: resolution marks, plus the save,
	 * delete, revert, undo and subtree-delete entries of a single ICommitParameter. affectedItems
	 * remembers every item touched so that latest states, paths and flags can be refreshed once
	 * the commit is done.
	 */
	private class CommitAssistant {
		/**
		 * Set by every add call that edits content; marking as resolved or unresolved alone leaves
		 * it false, so such a batch skips the commit entirely.
		 */
		boolean commitNeeded = false;
		/**
		 * When set, updateVersionableChangeFlags refreshes every change of the patch instead of
		 * only the affected ones.
		 */
		boolean hasUndo = false;
		final ICommitParameter instruction;
		final List<IVersionableChange> toMarkAsResolved;
		/**
		 * Ids from toMarkAsResolved whose resolution also ORs bit 0x400 into the change and into
		 * each detail that becomes resolved with it.
		 */
		final Set<UUID> toManuallyMarkAsResolved;
		/**
		 * Item id to handle for everything queued in this batch; after the commit it is used both
		 * to refetch configuration states and to pick the changes whose paths and flags are
		 * recalculated.
		 */
		private Map<UUID, IVersionableHandle> affectedItems = new HashMap<UUID, IVersionableHandle>();
		/**
		 * Last working copy queued per item id, compared by identity in addItemToSave.
		 */
		private final Map<UUID, IVersionable> savedWorkingCopies = new HashMap<UUID, IVersionable>();

		public CommitAssistant(IChangeSetHandle targetChangeSet) {
			this.instruction = ICommitParameter.FACTORY.create(targetChangeSet);
			this.toMarkAsResolved = new ArrayList<IVersionableChange>();
			this.toManuallyMarkAsResolved = new HashSet<UUID>();
		}

		/**
		 * Only queues the change; its resolved flags are set in makeChanges, just before the
		 * commit runs.
		 */
		public void addItemToMarkAsResolved(IVersionableChange vc) {
			toMarkAsResolved.add(vc);
			affectedItems.put(vc.getId(), vc.getVersionable());
		}
		
		/**
		 * Same as addItemToMarkAsResolved, and additionally remembers the id so
		 * performRequestedMarkAsResolveds sets 0x400 on the change and on the details it resolves.
		 */
		public void addItemToManuallyMarkAsResolved(IVersionableChange vc) {
			addItemToMarkAsResolved(vc);
			toManuallyMarkAsResolved.add(vc.getId());
		}
		
		/**
		 * Queues a working copy for saving. The identity check lets callers queue the same object
		 * twice harmlessly, but any earlier affectedItems entry under the same id, from a
		 * different working copy, a delete, revert, undo or a resolution mark, makes the put at
		 * the end return non-null and throw IllegalStateException; callers therefore queue a save
		 * before any other call records the same item.
		 */
		public void addItemToSave(IVersionable workingCopy) {
			// Saving the very same working copy again adds nothing to the commit.
			if (savedWorkingCopies.get(workingCopy.getItemId()) == workingCopy) {
				return;
			}
			savedWorkingCopies.put(workingCopy.getItemId(), workingCopy);
			instruction.addItemToSave(workingCopy);
			commitNeeded = true;
			if (affectedItems.put(workingCopy.getItemId(), (IVersionableHandle) workingCopy.getItemHandle()) != null) {
				throw new IllegalStateException();
			}
		}

		/**
		 * This and the following add methods overwrite an existing affectedItems entry without
		 * complaint, unlike addItemToSave.
		 */
		public void addItemToDelete(IVersionableHandle versionableHandle) {
			instruction.addItemToDelete(versionableHandle);
			commitNeeded = true;
			affectedItems.put(versionableHandle.getItemId(), versionableHandle);
		}

		public void addItemToRevert(IVersionableHandle stateHandle) {
			instruction.addItemToRevert(stateHandle);
			commitNeeded = true;
			affectedItems.put(stateHandle.getItemId(), stateHandle);
		}

		/**
		 * Also sets hasUndo, which widens the post-commit flag recalculation to the whole patch.
		 */
		public void addItemToUndo(IVersionableHandle versionableHandle) {
			instruction.addItemToUndo(versionableHandle);
			commitNeeded = true;
			hasUndo = true;
		    affectedItems.put(versionableHandle.getItemId(), versionableHandle);
		}

		public void addFolderToDeleteSubtree(IFolderHandle folderHandle) {
			instruction.addFolderToDeleteSubtree(folderHandle);
			commitNeeded = true;
			affectedItems.put(folderHandle.getItemId(), folderHandle);
		}

		/**
		 * Runs the batch in a fixed order: resolution flags are set on the patch DTO first, then
		 * the commit runs and its update report is merged, and only then are paths and flags
		 * recalculated, so the recalculation sees both the new resolutions and the refreshed
		 * latestStates. Returns the merged store, or the argument unchanged, possibly null, when
		 * nothing needed committing.
		 */
		public ItemReportStore makeChanges(ItemReportStore itemUpdateReports, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			performRequestedMarkAsResolveds();
			ItemReportStore result = performCommit(itemUpdateReports, monitor);
			updateVersionableChangeFlags(monitor);
			return result;
		}

		/**
		 * Changes that are already resolved are skipped along with their details and flags; for
		 * the others the change and each unresolved detail are resolved, with 0x400 added only for
		 * ids on the manual path. Details that were resolved before keep their flags untouched.
		 */
		private void performRequestedMarkAsResolveds() {
			for (IVersionableChange vc: toMarkAsResolved) {
				if (!vc.isResolved()) {
					boolean manual = toManuallyMarkAsResolved.contains(vc.getId());
					((VersionableChange) vc).setResolved(true);
					if (manual) {
						((VersionableChange) vc).setFlags(vc.getFlags() | 0x400);
					}
					for (IChangeDetail detail: vc.getChanges()) {
						if (!detail.isResolved()) {
							((ChangeDetail) detail).setResolved(true);
							if (manual) {
								((ChangeDetail) detail).setFlags(detail.getFlags() | 0x400);
							}
						}
					}
				}
			}
		}

		/**
		 * Commits the single instruction to the entry's workspace through a CommitOperation whose
		 * configuration state summary update does nothing. Every IItemUpdateReport is then
		 * reconciled into the store: a known item must continue from its selected current state,
		 * and an unknown item gets a complete new entry.
		 */
		private ItemReportStore performCommit(ItemReportStore itemUpdateReports, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			if (commitNeeded) {
				CommitOperation op = new CommitOperation(entry.getWorkspace(), new ICommitParameter[] { instruction }, rtc) {
					@Override
					protected void updateConfigurationStateSummaries(UpdateReport report, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
						// state summaries are intentionally not updated here
					}
				};
				CommitOperation.Result commitResult = op.run(monitor);
				commitResult.validateAllHistory();
				UpdateReport report = commitResult.getReport();
				
				// With no store supplied, an empty one for this component is created, so the loop
				// below records every updated item as a new entry.
				if (itemUpdateReports == null) {
					Map<UUID, IVersionableHandle> affectedItemHandles = new HashMap<UUID, IVersionableHandle>();
					for (Iterator iterator = report.getUpdates().iterator(); iterator.hasNext();) {
						IItemUpdateReport iur = (IItemUpdateReport) iterator.next();
						affectedItemHandles.put(iur.item().getItemId(), iur.item());
					}
					
					itemUpdateReports = new ItemReportStore(entry.getComponent(), Collections.EMPTY_MAP);
				}
				
				for (Iterator iterator = report.getUpdates().iterator(); iterator.hasNext();) {
					IItemUpdateReport iur = (IItemUpdateReport) iterator.next();
					UUID itemId = iur.item().getItemId();
					// The item already has an entry; the new current state is accepted only when
					// the report continues from the selected current one, otherwise
					// IllegalStateException.
					if (itemUpdateReports.containsKey(itemId)) {
						// With no selected current state the commit can only have created the
						// item, so a non-null previous state is rejected.
						if (itemUpdateReports.getSelectedCurrent(itemId) == null) {
							if (iur.getPreviousState() != null) {
								throw new IllegalStateException();
							}
							itemUpdateReports.setNewCurrent(itemId, iur.getNewCurrentState().getStateId());
						} else if (!itemUpdateReports.getSelectedCurrent(itemId).equals(iur.getPreviousState().getStateId())) {
							throw new IllegalStateException();
						} else {
							// A null new current state records that the commit removed the item.
							if (iur.getNewCurrentState() == null) {
								itemUpdateReports.setNewCurrent(itemId, null);
							} else {
								itemUpdateReports.setNewCurrent(itemId, iur.getNewCurrentState().getStateId());
							}
						}
					} else {
						// First sighting of the item: old and new current states come straight
						// from the report, while the proposed, merge and common ancestor slots are
						// explicitly set to null.
						itemUpdateReports.addNewItem((VersionableHandle) iur.item(), entry.getComponent());
						
						if (iur.getPreviousState() == null) {
							itemUpdateReports.setOldCurrent(itemId, null);
						} else {
							itemUpdateReports.setOldCurrent(itemId, iur.getPreviousState().getStateId());
						}
						
						if (iur.getNewCurrentState() == null) {
							itemUpdateReports.setNewCurrent(itemId, null);
						} else {
							itemUpdateReports.setNewCurrent(itemId, iur.getNewCurrentState().getStateId());
						}
						
						itemUpdateReports.setProposedCurrent(itemId, null);
						itemUpdateReports.setMergeState(itemId, null);
						itemUpdateReports.setCommonAncestor(itemId, null);	
					}
				}
				
				// Runs only after a real commit, since the configuration states it refetches are
				// the ones the commit just changed.
				updateLatestStatesAfterCommmit();
				return itemUpdateReports;
			}
			return itemUpdateReports;
		}

		/**
		 * Reads the configuration selection of every affected item after the commit and makes it
		 * the latest state; an item the query no longer returns is removed from latestStates, so
		 * getLatestState reports null for it unless a working copy exists. The new states are
		 * loaded into stateCache so getState does not throw for them.
		 */
		private void updateLatestStatesAfterCommmit() throws TeamRepositoryException {
			
			IVersionableHandle[] versionables = affectedItems.values().toArray(new IVersionableHandle[affectedItems.size()]);
			Map<UUID, IVersionableHandle> newLatestStates = fetchConfigurationStateHandles(versionables);
			
			for (IVersionableHandle vh : versionables) {
				IVersionableHandle newState = newLatestStates.get(vh.getItemId());
				if (newState == null) {
					latestStates.remove(vh.getItemId());
				} else {
					latestStates.put(vh.getItemId(), newState);
				}
			}
						
			List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(newLatestStates.values());
			stateCache.fetchStates(toFetch);
		}

		/**
		 * Picks the changes to recalculate: after an undo every change of the patch, each passed
		 * through ensureInitialized so its states are cached; otherwise only affected items that
		 * have a change in the patch. No undone items are passed, because
		 * addItemToMarkAsUnresolved has already cleared their resolved flags.
		 */
		private void updateVersionableChangeFlags(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			// Live key-set view of movedVersionables, so moves recorded earlier in this context's
			// life also count as moved.
			Set<UUID> movedItems = movedVersionables.keySet();
			
			Set<UUID> affectedChangeIds = new HashSet<UUID>();
			Map<UUID, IVersionableHandle> versionableMap;
			if (hasUndo) {
			    versionableMap = new HashMap<UUID, IVersionableHandle>();
			    for (IVersionableChange vc: currentPort.getVersionableChanges()) {
			        affectedChangeIds.add(vc.getId());
			        versionableMap.put(vc.getId(), vc.getVersionable());
			        ensureInitialized(vc.getVersionable());
			    }
			} else {
			    versionableMap = affectedItems;
			    for (UUID uuid : affectedItems.keySet()) {
					if (currentPort.getVersionableChange(uuid) != null) {
						affectedChangeIds.add(uuid);
					}
				}
			}
			
			updateAfterCommitAffecting(versionableMap, affectedChangeIds, movedItems, Collections.EMPTY_LIST);
		}

		/**
		 * Unlike resolution, this clears resolved flags at once rather than in makeChanges. With
		 * onlyManual only a change or detail carrying 0x400 is cleared, and a request that clears
		 * nothing ends in reportError, which throws. includeChildren extends the clearing to
		 * resolved details. The change is always recorded in affectedItems on the successful path,
		 * so its paths and flags are recalculated after the commit.
		 */
		public void addItemToMarkAsUnresolved(VersionableChange vc, boolean includeChildren, boolean onlyManual) throws TeamRepositoryException {
			boolean workDone = false;
			if (vc.isResolved()) {
				// A resolved change whose before and after state ids are equal is refused through
				// reportError.
				if (vc.getBeforeStateId() != null && vc.getAfterStateId() != null && vc.getBeforeStateId().equals(vc.getAfterStateId())) {
					reportError(NLS.bind(Messages.getString("CurrentPatchContext.3"), CurrentPatchContext.this.getLabelFor(vc.getVersionable())));
				}
				if (onlyManual) {
					if ((vc.getFlags() & 0x400) == 0) {
						reportError(NLS.bind(Messages.getString("CurrentPatchContext.1"), CurrentPatchContext.this.getLabelFor(vc.getVersionable())));
						return; // no need to process children
					}
				}
				vc.setResolved(false);
				workDone = true;
			}
			if (includeChildren) {
				for (Iterator iterator = vc.getChanges().iterator(); iterator.hasNext();) {
					IChangeDetail detail = (IChangeDetail) iterator.next();
					if (detail.isResolved()) {
						// Without onlyManual every resolved detail is cleared; with it only
						// details carrying 0x400.
						if (!onlyManual || ((detail.getFlags() & 0x400) != 0)) {
							((ChangeDetail) detail).setResolved(false);
							workDone = true;
						}
					}
				}
				// Nothing cleared in manual mode, for example the change itself was unresolved and
				// none of its resolved details carries 0x400, so the request is refused.
				if (!workDone && onlyManual) {
					reportError(NLS.bind(Messages.getString("CurrentPatchContext.1"), CurrentPatchContext.this.getLabelFor(vc.getVersionable())));
					return;
				}
			}
			// Recorded even when nothing was cleared outside manual mode, so the change is still
			// recalculated after the commit.
			affectedItems.put(vc.getId(), vc.getVersionable());
		}
	}

	/**
	 * Answers names and folder paths for items, preferring configuration paths cached in
	 * pathsInConfiguration and falling back to building paths from cached before and after states.
	 * Every list it returns is a fresh copy, so callers may modify it without touching the cache.
	 */
	private class PathProvider {

		/**
		 * Item id to a path from the top down to that item as name and state-handle pairs; getName
		 * and getParentPath read the last pair as the item itself.
		 */
		private Map<UUID, List<INameItemPair>> pathsInConfiguration = new HashMap<UUID, List<INameItemPair>>();
		
		/**
		 * Takes the last name of a cached path, otherwise the name of the after, before or
		 * configuration state in that order, throwing IllegalStateException when none is known.
		 * The state getters it calls may lazily initialize the item.
		 */
		public String getName(IVersionableHandle versionable) throws TeamRepositoryException {
			List<INameItemPair> path = pathsInConfiguration.get(versionable.getItemId());
			if (path != null) {
				return path.get(path.size() - 1).getName();
			}
			IVersionable state = getAfterState(versionable);
			if (state == null) {
				state = getBeforeState(versionable);
			}
			if (state == null) {
				state = getConfigurationState(versionable);
			}
			if (state != null) {
				return state.getName();
			}
			throw new IllegalStateException();
		}

		/**
		 * Returns the path of the containing folder: a cached path minus its last pair, else the
		 * path of the after state's parent, else that of the before state's parent. The before
		 * state's parent is used only when there is no after state or the two belong to different
		 * item ids, so an item with an after state whose parent has no path gets null rather than
		 * its old location.
		 */
		public List<INameItemPair> getParentPath(IVersionableHandle versionable) throws TeamRepositoryException {
			List<INameItemPair> path = pathsInConfiguration.get(versionable.getItemId());
			if (path != null) {
				path = clonePath(path);
				path.remove(path.size() - 1);
				return path;
			}

			IVersionable afterState = getAfterState(versionable);
			
			if (afterState != null) {
				List<INameItemPair> parentPath = getPath(afterState.getParent());
				if (parentPath != null) {
					return parentPath;
				}
			}
			
			IVersionable beforeState = getBeforeState(versionable);
			if (beforeState != null) {
				if (afterState == null || !beforeState.sameItemId(afterState)) {
					List<INameItemPair> parentPath = getPath(beforeState.getParent());
					if (parentPath != null) {
						return parentPath;
					}
				}
			}
			
			return null;
		}


		/**
		 * Builds a folder's full path, including the folder itself. A cached path wins; otherwise,
		 * while no patch exists or when the folder has its own change in the patch, the path is
		 * built recursively from the after state's parent, or from the before state's parent when
		 * there is no after state, and the folder's own pair is appended. A null folder, or one
		 * that is neither cached nor changed, yields null.
		 */
		public List<INameItemPair> getPath(IFolderHandle folder) throws TeamRepositoryException {
			if (folder == null) {
				return null;
			}
			
			List<INameItemPair> path = pathsInConfiguration.get(folder.getItemId());
			if (path == null) {
				if (currentPort == null || currentPort.getVersionableChange(folder.getItemId()) != null) {
					IVersionable beforeState = getBeforeState(folder);
					IVersionable afterState = getAfterState(folder);				
					if (afterState != null) {
						path = getPath(afterState.getParent());
					} else if (beforeState == null) {

					} else {
						path = getPath(beforeState.getParent());
					}
							
					if (path != null) {
						// The appended pair uses the after state's handle when there is one,
						// matching the state whose parent was followed.
						NameItemPair p = ScmDtoFactory.eINSTANCE.createNameItemPair();
						p.setName(getName(folder));
						p.setItem((IVersionableHandle) (afterState == null ? beforeState.getStateHandle() : afterState.getStateHandle()));
						path.add(p);
					}
				}
			}
			if (path != null) {
				path = clonePath(path);
				return path;
			}
			return null;
		}


		/**
		 * Refreshes cached paths for the given items; stale entries are dropped first so an item
		 * that left the configuration does not keep an old path. For items the configuration
		 * cannot place, the parents named by any of their known states are looked up instead, so
		 * getPath can later build the item's path from a parent. A parent still not found is
		 * evicted only when a patch exists and the parent has no change in it; a changed parent
		 * keeps whatever path is cached for it.
		 */
		public void fetchConfigurationPaths(IVersionableHandle[] requirePaths) throws TeamRepositoryException {
			if (!pathsInConfiguration.isEmpty()) {
				for (IVersionableHandle vh : requirePaths) {
					pathsInConfiguration.remove(vh.getItemId());					
				}
			}
			fetchPathsInConfiguration(requirePaths, pathsInConfiguration);
			
			List<IVersionableHandle> notInConfiguration = new ArrayList<IVersionableHandle>();
			for (IVersionableHandle v: requirePaths) {
				List<INameItemPair> path = pathsInConfiguration.get(v.getItemId());
				if (path == null) {
					notInConfiguration.add(v);
				}
			}
			Map<UUID, IVersionableHandle> parentsNeedingPaths = new HashMap<UUID, IVersionableHandle>();
			for (IVersionableHandle vh : notInConfiguration) {
				Map<UUID, IVersionable> knownStates = getKnownStates(vh);
				for (IVersionable v : knownStates.values()) {
					if (v.getParent() != null) {
						parentsNeedingPaths.put(v.getParent().getItemId(), v.getParent());
					}
				}
			}
			
			if (!parentsNeedingPaths.isEmpty()) {
				Map<UUID, List<INameItemPair>> newParentPaths = new HashMap<UUID, List<INameItemPair>>();
				fetchPathsInConfiguration(parentsNeedingPaths.values().toArray(new IVersionableHandle[parentsNeedingPaths.size()]), newParentPaths);
				for (IVersionableHandle parentHandle : parentsNeedingPaths.values()) {
					List<INameItemPair> parentPath = newParentPaths.get(parentHandle.getItemId());
					if (parentPath == null) {
						if (currentPort != null && currentPort.getVersionableChange(parentHandle.getItemId()) == null) {
							pathsInConfiguration.remove(parentHandle.getItemId());
						}
					} else {
						pathsInConfiguration.put(parentHandle.getItemId(), parentPath);
					}
				}
			}
		}

		/**
		 * Asks the configuration for each item's ancestor chain and stores a copy under the id of
		 * the chain's last pair. Null or empty reports are skipped, so items outside the
		 * configuration simply get no entry.
		 */
		private void fetchPathsInConfiguration(IVersionableHandle[] versionableItemHandles, Map<UUID, List<INameItemPair>> paths) throws TeamRepositoryException {
			ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);
			
			AncestorReport[] ancestorReports = ConfigurationUtils.basicLocateAncestors(configHandle, versionableItemHandles, rtc);
			
			for (AncestorReport ancestorReport : ancestorReports) {
				if (ancestorReport != null) {
					if (ancestorReport.getNameItemPairs() != null && ancestorReport.getNameItemPairs().size() > 0) {
						INameItemPair pair = ancestorReport.getNameItemPairs().get(ancestorReport.getNameItemPairs().size() - 1);
						paths.put(pair.getItem().getItemId(), clonePath(ancestorReport.getNameItemPairs()));
					}
				}
			}
			
		}
		
		/**
		 * Re-derives names and paths after a commit. Every affected item, plus the before and
		 * after parents of each move detail, has its configuration path refetched in one batch;
		 * then each affected change gets its name, parent path and move after-parent path
		 * rewritten where they differ. Moved folders and folders whose parent path was emptied are
		 * collected so the final loop can repair stored paths of all other changes beneath them.
		 * Returns whether any stored value changed.
		 */
		public boolean updateConfigurationPaths(Map<UUID, IVersionableHandle> versionableMap, Set<UUID> affectedItems, Set<UUID> movedItems) throws TeamRepositoryException {
			boolean changed = false;
			
			Map<UUID, IVersionableHandle> versionablesRequiringPaths = new HashMap<UUID, IVersionableHandle>();
			Set<UUID> movedFolders = new HashSet<UUID>();
			Set<UUID> unparentedFolders = new HashSet<UUID>();
			for (UUID uuid : affectedItems) {
				// Every id in affectedItems is expected to be a key of versionableMap; the handle
				// is dereferenced without a null check.
				IVersionableHandle versionable = versionableMap.get(uuid);
				versionablesRequiringPaths.put(versionable.getItemId(), versionable);
				if (movedItems.contains(versionable.getItemId())) {
					if (versionable instanceof IFolderHandle) {
						movedFolders.add(versionable.getItemId());
					}
				}
				// The instanceof test here only filters out a missing change.
				IVersionableChange cpc = currentPort.getVersionableChange(versionable.getItemId());
				if (cpc instanceof IVersionableChange) {
					IVersionableChange vc = cpc;
					versionablesRequiringPaths.put(vc.getVersionable().getItemId(), vc.getVersionable());
					for (IChangeDetail cd : vc.getChanges()) {
						if (cd instanceof IMoveChangeDetail) {
							IMoveChangeDetail mcd = (IMoveChangeDetail) cd;
							if (mcd.isMove()) {
								IFolderHandle beforeParent = mcd.getBeforeParent();
								versionablesRequiringPaths.put(beforeParent.getItemId(), beforeParent);
								IFolderHandle afterParent = mcd.getAfterParent();
								versionablesRequiringPaths.put(afterParent.getItemId(), afterParent);
							}
						}
					}
				}
			}
			
			if (!versionablesRequiringPaths.isEmpty()) {
				IVersionableHandle[] requirePaths = versionablesRequiringPaths.values().toArray(new IVersionableHandle[versionablesRequiringPaths.size()]);
				fetchConfigurationPaths(requirePaths);
			}
			
			for (UUID uuid : affectedItems) {
				IVersionableHandle versionable = versionableMap.get(uuid);
				IVersionableChange cpc = currentPort.getVersionableChange(versionable.getItemId());
				if (cpc instanceof VersionableChange) {
					VersionableChange vc = (VersionableChange) cpc;
					String name = getName(vc.getVersionable());
					if (name != null && !vc.getName().equals(name)) {
						vc.setName(name);
						changed = true;
					}
					List<INameItemPair> parentPath = getParentPath(vc.getVersionable());
					// With no resolvable parent path the stored one is emptied; a folder emptied
					// this way is recorded so that changes whose paths pass through it are emptied
					// as well.
					if (parentPath == null) {
						if (!vc.getParentPath().isEmpty()) {
							vc.getParentPath().clear();
							changed = true;
							if (versionable instanceof IFolderHandle) {
								unparentedFolders.add(versionable.getItemId());
							}
						}
					} else {
						if (!pathsEqual(vc.getParentPath(), parentPath)) {
							vc.getParentPath().clear();
							vc.getParentPath().addAll(parentPath);
							changed = true;
						}
					}
					
					// For a move, the stored after-parent path is refreshed from getPath of the
					// destination folder, and emptied when the destination has no path.
					MoveChangeDetail mcd = (MoveChangeDetail) cpc.getMoveChangeDetail();
					if (mcd != null && mcd.isMove()) {
						List<INameItemPair> moveParentPath = getPath(mcd.getAfterParent());
						if (moveParentPath == null) {
							if (!mcd.getAfterParentPath().isEmpty()) {
								mcd.getAfterParentPath().clear();
								changed = true;
							}
						} else {
							if (!pathsEqual(mcd.getAfterParentPath(), moveParentPath)) {
								mcd.getAfterParentPath().clear();
								mcd.getAfterParentPath().addAll(moveParentPath);
								changed = true;
							}
						}
					}
				}
				
			}
			
			// Without moved or unparented folders no other change's stored path can be affected,
			// so the scan over the whole patch is skipped.
			if (movedFolders.isEmpty() && unparentedFolders.isEmpty()) {
				return changed;
			}
			
			for (IVersionableChange pc : currentPort.getVersionableChanges()) {
				if (pc instanceof VersionableChange) {
					VersionableChange vc = (VersionableChange) pc;
					if (affectedItems.contains(vc.getId())) {
						// skip - we already handled their paths
						continue;
					}
					changed |= adjustPathForParentChange(vc, movedFolders, unparentedFolders);
				}
			}

			return changed;
		}

		/**
		 * Scans a stored parent path from its deepest pair upward and stops at the first folder
		 * that moved or lost its path. A moved folder's pair and everything above it is replaced
		 * by getPath of that folder, keeping the pairs below it: for [r, A, B] with A moved, i=3
		 * checks B, i=2 matches A, and the result is getPath(A) followed by [B]. An unparented
		 * folder empties the whole path. Paths of one pair or none are left alone.
		 */
		protected boolean adjustPathForParentChange(VersionableChange vc, Set<UUID> movedFolders, Set<UUID> unparentedFolders) throws TeamRepositoryException {
			if (vc.getParentPath() != null && vc.getParentPath().size() > 1) {
				for (int i = vc.getParentPath().size(); i > 0; i--) {
					INameItemPair pair = vc.getParentPath().get(i - 1);
					if (movedFolders.contains(pair.getItem().getItemId())) {
						List<INameItemPair> parentPathPrefix = getPath((IFolderHandle) pair.getItem());
						if (i == vc.getParentPath().size()) {
							vc.getParentPath().clear();
							vc.getParentPath().addAll(parentPathPrefix);
						} else {
							List<INameItemPair> theRest = clonePath(vc.getParentPath().subList(i, vc.getParentPath().size()));
							vc.getParentPath().clear();
							vc.getParentPath().addAll(parentPathPrefix);
							vc.getParentPath().addAll(theRest);
						}
						return true;
					}
					if (unparentedFolders.contains(pair.getItem().getItemId())) {
						vc.getParentPath().clear();
						return true;
					}
				}
			}			
			return false;
		} 
		
		/**
		 * Compares sizes, then item id, state id and name pairwise starting at index 1, so the
		 * first pair never takes part: two paths of equal length that differ only in their first
		 * pair compare equal.
		 */
		private boolean pathsEqual(List<INameItemPair> path1, List<INameItemPair> path2) {
			if (path1.size() != path2.size()) {
				return false;
			}
			for (int i = 1; i < path1.size(); i++) {
				INameItemPair pair1 = path1.get(i);
				INameItemPair pair2 = path2.get(i);
				if (!pair1.getItem().sameItemId(pair2.getItem()) || !pair1.getItem().sameStateId(pair2.getItem()) || !pair1.getName().equals(pair2.getName())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Seeds the cache from paths already stored in the patch: each change's parent path is
		 * filed under its last pair's item, and a move detail's before and after parent paths
		 * under the respective parent ids. Single-pair paths are skipped. Copies are stored, so
		 * later edits to the DTO lists do not alter the cache.
		 */
		public void primePaths(ICurrentPatch currentPort) {
			for (IVersionableChange change : currentPort.getVersionableChanges()) {
				if (change instanceof VersionableChange) {
					VersionableChange vc = (VersionableChange) change;
					if (vc.getParentPath().size() > 1) {
						INameItemPair pair = vc.getParentPath().get(vc.getParentPath().size() - 1);
						IVersionableHandle parent = pair.getItem();
						pathsInConfiguration .put(parent.getItemId(), clonePath(vc.getParentPath()));
					}
					MoveChangeDetail moveChangeDetail = (MoveChangeDetail) vc.getMoveChangeDetail();
					if (moveChangeDetail != null) {
						if (moveChangeDetail.getBeforeParentPath().size() > 1) {
							pathsInConfiguration .put(moveChangeDetail.getBeforeParentId(), clonePath(moveChangeDetail.getBeforeParentPath()));
						}
						if (moveChangeDetail.getAfterParentPath().size() > 1) {
							pathsInConfiguration .put(moveChangeDetail.getAfterParentId(), clonePath(moveChangeDetail.getAfterParentPath()));
						}
					}
				}
			}
		}
	}

	/**
	 * One provider for the context's whole life, so its cache persists across operation batches.
	 */
	private final PathProvider pathProvider = new PathProvider();

	/**
	 * Null while a create method is still building the patch, which makes ensureInitialized a
	 * no-op and lets PathProvider.getPath build a path for any folder.
	 */
	private ICurrentPatch currentPort;

	private ScmTransactionContext rtc;

	public CurrentPatchContext(ComponentEntry entry, ScmTransactionContext rtc) {
		this.entry = entry;
		this.rtc = rtc;
	}
	
	/**
	 * Rejects an active source change set, then records each change's before and after states by
	 * item id and marks each item initialized. Returns the items in change order for
	 * updateStateAndPathCaches; no state is fetched here.
	 */
	private IVersionableHandle[] initializeStateTables(ChangeSet sourceChangeSet) throws TeamRepositoryException {
		if (sourceChangeSet.isActive()) {
			throw new TeamRepositoryException(Messages.getString("VersionablePortingData.0"));
		}
		IVersionableHandle[] versionables = new IVersionableHandle[sourceChangeSet.changes().size()];
		for (int i = 0; i < sourceChangeSet.changes().size(); i++) {
			IChange change = (IChange) sourceChangeSet.changes().get(i);
			versionables[i] = change.item();
			initializedVersionables.add(versionables[i].getItemId());
			if (change.beforeState() != null) {
				beforeStates.put(change.item().getItemId(), change.beforeState());
			}
			if (change.afterState() != null) {
				afterStates.put(change.item().getItemId(), change.afterState());
			}
		}
		return versionables;
	}

	private void initialize(ChangeSet sourceChangeSet) throws TeamRepositoryException {
		IVersionableHandle[] versionables = initializeStateTables(sourceChangeSet);
		updateStateAndPathCaches(versionables);
	}

	/**
	 * Completes initialization for a batch whose before and after states are recorded. Read access
	 * is validated before anything is fetched; configuration states seed both configurationStates
	 * and latestStates; every distinct before, after and configuration state is loaded into the
	 * cache, deduplicated by state id; finally configuration paths are fetched for the items and,
	 * for items whose parent differs between before and after, for both parents.
	 */
	private void updateStateAndPathCaches(IVersionableHandle[] versionables) throws TeamRepositoryException {

		rtc.validateReadAccess(entry.getComponent(), versionables);

		Map<UUID, IVersionableHandle> configStates = fetchConfigurationStateHandles(versionables);
		for (IVersionableHandle vh : versionables) {
			IVersionableHandle configState = configStates.get(vh.getItemId());
			if (configState != null) {
				configurationStates.put(vh.getItemId(), configState);
				latestStates.put(vh.getItemId(), configState);
			}
		}
		
		Map<UUID, IVersionableHandle> statesToFetch = new HashMap<UUID, IVersionableHandle>();
		for (IVersionableHandle vh : versionables) {
			IVersionableHandle bs = beforeStates.get(vh.getItemId());
			if (bs != null) {
				statesToFetch.put(bs.getStateId(), bs);
			}
			IVersionableHandle as = afterStates.get(vh.getItemId());
			if (as != null) {
				statesToFetch.put(as.getStateId(), as);
			}
			IVersionableHandle cs = configurationStates.get(vh.getItemId());
			if (cs != null) {
				statesToFetch.put(cs.getStateId(), cs);
			}
		}
		// The cache is created once; its size hint comes from this first batch only.
		if (stateCache == null) {
			stateCache = new VersionableStateCache(rtc, statesToFetch.size());
		}
		List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(statesToFetch.values());
		stateCache.fetchStates(toFetch);
		
		Map<UUID, IVersionableHandle> versionablesRequiringPaths = new HashMap<UUID, IVersionableHandle>();
		for (IVersionableHandle vh : versionables) {
			versionablesRequiringPaths.put(vh.getItemId(), vh);
		}
		// Relies on the fetch above, since it reads parents from the cached before and after
		// states.
		for (IVersionableHandle vh : versionables) {
			IVersionableHandle bs = beforeStates.get(vh.getItemId());
			IVersionableHandle as = afterStates.get(vh.getItemId());
			if (bs != null && as != null) {
				IVersionable beforeState = stateCache.get(bs.getStateId());
				IVersionable afterState = stateCache.get(as.getStateId());
				IVersionableHandle beforeParent = beforeState.getParent();
				IVersionableHandle afterParent = afterState.getParent();
				if (beforeParent != null && afterParent != null) {
					if (!beforeParent.sameItemId(afterParent)) {
						// moved items also need the paths of both parents
						versionablesRequiringPaths.put(beforeParent.getItemId(), beforeParent);
						versionablesRequiringPaths.put(afterParent.getItemId(), afterParent);
					}
				}
			}
		}
		IVersionableHandle[] requirePaths = versionablesRequiringPaths.values().toArray(new IVersionableHandle[versionablesRequiringPaths.size()]);
		pathProvider.fetchConfigurationPaths(requirePaths);
	}

	/**
	 * Returns item id to the configuration's current state handle for each given item. Items with
	 * no selection, or a selection without a state id, are left out of the map rather than mapped
	 * to null, so callers test for absence.
	 */
	private Map<UUID, IVersionableHandle> fetchConfigurationStateHandles(IVersionableHandle[] versionables) throws TeamRepositoryException {
		ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);	
		
		Map<UUID, StateSelection> selectionTable = rtc.retrieveStateSelections(configHandle, Arrays.asList(versionables), null, 2);
		
		Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
		for (IVersionableHandle vh : versionables) {
			StateSelection sel = selectionTable.get(vh.getItemId());
			if (sel != null) {
				IVersionableHandle stateHandle = asStateHandle(sel);
				if (stateHandle != null) {
					result.put(stateHandle.getItemId(), stateHandle);
				}
			}
		}
		return result;
	}

	/**
	 * Builds a state handle of the selection's item type, or null when the selection carries no
	 * state id.
	 */
	private IVersionableHandle asStateHandle(StateSelection sel) {
		ItemType itemType = (ItemType) sel.getItem().getItemType();
		UUID stateId = sel.getState();
		if (stateId != null) {
			return SCMItemUtil.createVersionableHandle(itemType, sel.getItem().getItemId(), stateId);
		}
		return null;
	}

	/**
	 * Reopens an existing patch: the patch is set first so that later getters lazily load further
	 * items through ensureInitialized, then the given change ids are loaded.
	 */
	public void initialize(ICurrentPatch currentPort, Set<UUID> changes) throws TeamRepositoryException {
		this.currentPort = currentPort;
		initialize(changes);
	}

	/**
	 * Loads stored states for the given change ids from the patch DTO instead of recomputing them.
	 * The latest state comes from the target change set: when it holds a change for the item, that
	 * change's before state must equal the stored configuration state and its after state becomes
	 * latest, with nothing recorded when the after state is null; without such a change the
	 * configuration state is latest. Each call, including single-id calls from ensureInitialized,
	 * moveToFolder and processBlockedChanges, refetches the target change set and re-primes paths
	 * for the whole patch.
	 */
	private void initialize(Set<UUID> changes) throws TeamRepositoryException {
		IVersionableHandle[] versionables = new IVersionableHandle[changes.size()];
		List<IVersionableHandle> statesToFetch = new ArrayList<IVersionableHandle>();
		ChangeSet cs = rtc.fetchLatest(currentPort.getTargetChangeSet());
		int i = 0;
		for (UUID changeId : changes) {
			VersionableChange vc = (VersionableChange) currentPort.getVersionableChange(changeId);
			if (vc == null) {
				throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("Id {0} does not reference a versionable change of this port", changeId.getUuidValue())));
			}
			versionables[i++] = vc.getVersionable();
			initializedVersionables.add(vc.getVersionable().getItemId());
			if (vc.getBeforeStateId() != null) {
				statesToFetch.add(vc.getBeforeState());
				beforeStates.put(vc.getVersionable().getItemId(), vc.getBeforeState());
			}
			if (vc.getAfterStateId() != null) {
				statesToFetch.add(vc.getAfterState());
				afterStates.put(vc.getVersionable().getItemId(), vc.getAfterState());
			}
			if (vc.getConfigurationStateId() != null) {
				statesToFetch.add(vc.getConfigurationState());
				configurationStates.put(vc.getVersionable().getItemId(), vc.getConfigurationState());
			}
			IChange change = getChange(cs, vc.getVersionable());
			if (change == null) {
				latestStates.put(vc.getVersionable().getItemId(), vc.getConfigurationState());
			} else {
				assertSameState(change.beforeState(), vc.getConfigurationState());
				if (change.afterState() != null) {
					statesToFetch.add(change.afterState());
					latestStates.put(vc.getVersionable().getItemId(), change.afterState());					
				}
			}
		}
		rtc.validateReadAccess(entry.getComponent(), versionables);
		if (stateCache == null) {
			stateCache = new VersionableStateCache(rtc, statesToFetch.size());
		}
		stateCache.fetchStates(statesToFetch);
		pathProvider.primePaths(currentPort);
	}

	/**
	 * Linear search of the change set for the item; null when the change set does not touch it.
	 */
	private IChange getChange(ChangeSet cs, IVersionableHandle versionable) {
		for (Object change : cs.changes()) {
			if (((IChange) change).item().sameItemId(versionable)) {
				return (IChange) change;
			}
		}
		return null;
	}

	/**
	 * Passes when both are the same object, including both null, or when both state ids match; any
	 * other combination throws IllegalStateException.
	 */
	private void assertSameState(IVersionableHandle changeState, IVersionableHandle versionableChangeState) {
		if (changeState == versionableChangeState) {
			return;
		}
		if (changeState == null && versionableChangeState != null) {
			throw new IllegalStateException();
		} else if (changeState != null && versionableChangeState == null) {
			throw new IllegalStateException();
		} else if (!changeState.sameStateId(versionableChangeState)) {
			throw new IllegalStateException();
		}
	}

	/**
	 * A null handle gives null; a handle whose state is not cached is treated as a broken
	 * invariant rather than fetched on demand.
	 */
	private IVersionable getState(IVersionableHandle stateHandle) {
		if (stateHandle == null) {
			return null;
		}
		
		IVersionable versionable = stateCache.get(stateHandle.getStateId());
		if (versionable == null) {
			throw new IllegalStateException("Expected cached state is missing");
		}
		return versionable;
	}

	/**
	 * Collects the distinct cached states of one item from all four tables, keyed by state id, so
	 * equal before and latest states appear once. Uncached states are skipped instead of throwing.
	 */
	private Map<UUID, IVersionable> getKnownStates(IVersionableHandle handle) {
		Map<UUID, IVersionable> result = new HashMap<UUID, IVersionable>();
		IVersionableHandle stateHandle = beforeStates.get(handle.getItemId());
		if (stateHandle != null) {
			IVersionable versionable = stateCache.get(stateHandle.getStateId());
			if (versionable != null) {
				result.put(versionable.getStateId(), versionable);
			}
		}
		stateHandle = afterStates.get(handle.getItemId());
		if (stateHandle != null) {
			IVersionable versionable = stateCache.get(stateHandle.getStateId());
			if (versionable != null) {
				result.put(versionable.getStateId(), versionable);
			}
		}
		stateHandle = configurationStates.get(handle.getItemId());
		if (stateHandle != null) {
			IVersionable versionable = stateCache.get(stateHandle.getStateId());
			if (versionable != null) {
				result.put(versionable.getStateId(), versionable);
			}
		}
		stateHandle = latestStates.get(handle.getItemId());
		if (stateHandle != null) {
			IVersionable versionable = stateCache.get(stateHandle.getStateId());
			if (versionable != null) {
				result.put(versionable.getStateId(), versionable);
			}
		}
		return result;
	}

	/**
	 * This and the other state getters call ensureInitialized first, so on an existing patch the
	 * first access to an item fills its tables; the result is null when the table has no entry.
	 */
	@Override
	public IVersionable getBeforeState(IVersionableHandle handle) throws TeamRepositoryException {
		ensureInitialized(handle);
		IVersionableHandle stateHandle = beforeStates.get(handle.getItemId());
		return getState(stateHandle);
	}

	@Override
	public IVersionable getAfterState(IVersionableHandle handle) throws TeamRepositoryException {
		ensureInitialized(handle);
		IVersionableHandle stateHandle = afterStates.get(handle.getItemId());
		return getState(stateHandle);
	}

	/**
	 * Before currentPort is set the create paths fill the tables themselves, so nothing is loaded
	 * here; afterwards an unseen item id is loaded as a change id through initialize(Set), which
	 * throws when the patch has no change under that id.
	 */
	protected void ensureInitialized(IVersionableHandle handle) throws TeamRepositoryException {
		if (currentPort == null) {
			return;
		}
		if (!initializedVersionables.contains(handle.getItemId())) {
			initialize(Collections.singleton(handle.getItemId()));
		}
	}

	@Override
	public IVersionable getConfigurationState(IVersionableHandle handle) throws TeamRepositoryException {
		ensureInitialized(handle);
		IVersionableHandle stateHandle = configurationStates.get(handle.getItemId());
		return getState(stateHandle);
	}

	/**
	 * Copies each pair into a new NameItemPair with the same name and item handle; the handles
	 * themselves are shared, only the list and pair objects are new.
	 */
	private List<INameItemPair> clonePath(List<INameItemPair> path) {
		List<INameItemPair> result = new ArrayList<INameItemPair>(path.size());
		for (INameItemPair pair : path) {
			NameItemPair p = ScmDtoFactory.eINSTANCE.createNameItemPair();
			p.setName(pair.getName());
			p.setItem(pair.getItem());
			result.add(p);
		}
		return result;
	}

	@Override
	public String getName(IVersionableHandle versionable) throws TeamRepositoryException {
		return pathProvider.getName(versionable);
	}

	@Override
	public List<INameItemPair> getParentPath(IVersionableHandle versionable) throws TeamRepositoryException {
		return pathProvider.getParentPath(versionable);
	}

	@Override
	public List<INameItemPair> getPath(IFolderHandle folder) throws TeamRepositoryException {
		return pathProvider.getPath(folder);
	}

	/**
	 * Delegates the detail operations to the participant registered for the item type's namespace,
	 * falling back to the default participant; the participant receives this context and can edit
	 * the item through getWorkingCopy.
	 */
	public void resolveChangeDetails(VersionableChange versionableChange, Collection<ICurrentPatchOperationDescriptor> detailOps) throws TeamRepositoryException {
		IPatchParticipant pp = PatchParticipantRegistry.getInstance().getPatchParticipant(versionableChange.getVersionable().getItemType().getNamespaceURI());
		if (pp == null) {
			DefaultPatchParticipant.getInstance().applyChangeDetailOperations(versionableChange, detailOps, this);			
		} else {
			pp.applyChangeDetailOperations(versionableChange, detailOps, this);
		}
	}

	/**
	 * Creates at most one working copy per item, from the latest state, and returns that same
	 * object on every later call, so edits by several callers accumulate in it. Throws when the
	 * item has no latest state.
	 */
	@Override
	public synchronized IVersionable getWorkingCopy(IVersionableHandle versionable) throws TeamRepositoryException {
		IVersionable target = workingCopies.get(versionable.getItemId());
		if (target == null) {
			target = getLatestState(versionable);
			if (target == null) {
				throw new TeamRepositoryException(NLS.bind(Messages.getString("VersionablePortingData_0"), getLabelFor(versionable)));
			}
			target = (IVersionable) target.getWorkingCopy();
			workingCopies.put(versionable.getItemId(), target);
		}			
		return target;
	}

	/**
	 * Finds the patch's change for the item and formats it through getStringFor;
	 * IllegalArgumentException when the patch has no change for the item. Requires currentPort to
	 * be set.
	 */
	@Override
	public String getLabelFor(IVersionableHandle versionable) {
		for (Iterator iterator = currentPort.getVersionableChanges().iterator(); iterator.hasNext();) {
			IVersionableChange vc = (IVersionableChange) iterator.next();
			if (vc.getVersionable().sameItemId(versionable)) {
				return getStringFor(vc);
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Joins the parent path hint and the name with slashes: hint [src, util] and name A.java give
	 * /src/util/A.java; without a hint only the bare name is returned.
	 */
	public String getStringFor(IVersionableChange vc) {
		String[] parentPathHint = vc.getParentPathHint();
		if (parentPathHint == null) {
			return vc.getName();
		}
		StringBuffer buffer = new StringBuffer();
		for (String string : parentPathHint) {
			buffer.append("/");
			buffer.append(string);
		}
		buffer.append("/");
		buffer.append(vc.getName());
		return buffer.toString();
	}

	/**
	 * Queues the item's working copy if one was created; an item with no working copy adds
	 * nothing.
	 */
	public void updateInstruction(IVersionableHandle versionable, CommitAssistant committer) {
		IVersionable stateToSave = workingCopies.get(versionable.getItemId());
		if (stateToSave != null) {
			committer.addItemToSave(stateToSave);
		}
	}

	/**
	 * A pending working copy is returned in preference to latestStates, so uncommitted edits count
	 * as the latest state; null means the item has no latest state.
	 */
	@Override
	public synchronized IVersionable getLatestState(IVersionableHandle handle) throws TeamRepositoryException {
		ensureInitialized(handle);
		IVersionable latest = workingCopies.get(handle.getItemId());
		if (latest == null) {
			IVersionableHandle stateHandle = latestStates.get(handle.getItemId());
			latest = getState(stateHandle);
		}
		return latest;
	}

	/**
	 * State tables and caches are filled before the target change set is created, and currentPort
	 * is assigned only after every change has been built, so the getters used by createChange read
	 * those tables without lazy initialization.
	 */
	private void createCurrentPort(ChangeSet sourceChangeSet, String comment, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		initialize(sourceChangeSet);
		IChangeSet targetChangeSet = createTargetChangeSet(comment, monitor);
		currentPort = createCurrentPort(sourceChangeSet, targetChangeSet);
		
	}

	/**
	 * Creates an empty change set in the entry's workspace and component with the given comment,
	 * recorded as a create-port operation.
	 */
	private IChangeSet createTargetChangeSet(String comment, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		CreateChangeSetOperation createCsOp = new CreateChangeSetOperation(entry.getWorkspace(), entry.getComponent(), comment, true, HistoricEntry.OperationKind.CREATE_PORT, rtc);
		return (IChangeSet) ((WorkspaceItemResult) createCsOp.run(monitor)).getItem();
	}

	/**
	 * Assembles the patch DTO: component, workspace, target change set id, a source of type 1
	 * pointing at the source change set, and one change per source change keyed by the change's
	 * id.
	 */
	private ICurrentPatch createCurrentPort(ChangeSet sourceChangeSet, IChangeSet targetChangeSet) throws TeamRepositoryException {
		CurrentPatch port = ScmDto2Factory.eINSTANCE.createCurrentPatch();
		port.setComponent(entry.getComponent());
		port.setWorkspace(entry.getWorkspace());
		port.setTargetChangeSetId(targetChangeSet.getItemId());
		ChangeSetSource source = ScmDto2Factory.eINSTANCE.createChangeSetSource();
		source.setSourceId(sourceChangeSet.getItemId());
		source.setSourceType(1);
		port.setSource(source);
		for (IChange change : sourceChangeSet.changes()) {
			IVersionableChange vc = createChange(change);
			port.getVersionableChangesMap().put(vc.getId(), vc);
		}
		return port;
	}

	/**
	 * Fills a change from the cached tables: state ids where present, name and parent path from
	 * PathProvider, resolved false. Details are created only when both states exist and differ,
	 * each linked back through its parent id; flags are set later by initializeChanges.
	 */
	private IVersionableChange createChange(IChange change) throws TeamRepositoryException {
		IVersionableHandle versionable = change.item();
		VersionableChange vc = ScmDto2Factory.eINSTANCE.createVersionableChange();
		vc.setVersionable(versionable);
		IVersionable beforeState = getBeforeState(versionable);
		if (beforeState != null) {
			vc.setBeforeStateId(beforeState.getStateId());
		}
		IVersionable afterState = getAfterState(versionable);
		if (afterState != null) {
			vc.setAfterStateId(afterState.getStateId());
		}
		IVersionable configurationState = getConfigurationState(versionable);
		if (configurationState != null) {
			vc.setConfigurationStateId(configurationState.getStateId());
		}
		vc.setName(getName(versionable));
		List<INameItemPair> parentPath = getParentPath(versionable);
		if (parentPath != null) {
			vc.getParentPath().addAll(parentPath);
		}
		vc.setResolved(false);
		if (beforeState != null && afterState != null && !beforeState.sameStateId(afterState)) {
			List<IChangeDetail> details = createChangeDetails(change.item());
			for (IChangeDetail cd : details) {
				((ChangeDetail) cd).setParentId(vc.getId());
				vc.getDetailedChanges().put(cd.getId(), cd);
			}
			return vc;
		}
		return vc;
	}

	/**
	 * Refreshes an existing change's details through the item type's participant or the default
	 * one and returns whether anything changed.
	 */
	private boolean updateChangeDetails(IVersionableChange change) throws TeamRepositoryException {
		IPatchParticipant pp = PatchParticipantRegistry.getInstance().getPatchParticipant(change.getVersionable().getItemType().getNamespaceURI());
		if (pp == null) {
			return DefaultPatchParticipant.getInstance().updateChangeDetails(change, this);			
		} else {
			return pp.updateChangeDetails(change, this);
		}
	}


	/**
	 * Always throws, so every reportError call in this class ends the current operation and code
	 * after it does not run.
	 */
	@Override
	public void reportError(String message) throws TeamRepositoryException {
		throw new TeamRepositoryException(message);

	}

	/**
	 * True when the latest state differs from the configuration state: both missing gives false,
	 * exactly one present gives true, and two handles compare by state id.
	 */
	public boolean hasPortedChangeFor(IVersionableHandle versionable) throws TeamRepositoryException {
		IVersionableHandle latestState = latestStates.get(versionable.getItemId());
		if (latestState == null) {
			if (getConfigurationState(versionable) != null) {
				return true;
			}
			return false;
		}
		IVersionableHandle configState = configurationStates.get(versionable.getItemId());
		if (configState == null) {
			return true;
		}
		return !configState.sameStateId(latestState);
	}

	/**
	 * Applies one batch in three phases: validation and grouping, versionable-level operations,
	 * then detail-level operations, all queued on one CommitAssistant whose makeChanges commits
	 * and recalculates at the end. Because reportError throws, any refused operation aborts the
	 * rest of the batch.
	 */
	public ItemReportStore applyCurrentPortOperations(ICurrentPatch currentPort, ICurrentPatchOperationDescriptor[] operations, ItemReportStore itemUpdateReports, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		Map<UUID, ICurrentPatchOperationDescriptor> versionablePortOps = new HashMap<UUID, ICurrentPatchOperationDescriptor>();
		Map<UUID, Map<UUID, ICurrentPatchOperationDescriptor>> detailPortOps = new HashMap<UUID, Map<UUID, ICurrentPatchOperationDescriptor>>();
		// A versionable-level operation has no detail id, except kind 6, which carries a folder id
		// in the detail id slot; at most one such operation per change.
		for (ICurrentPatchOperationDescriptor opDesc : operations) {
			if (opDesc.getChangeDetailId() == null || opDesc.getKind() == 6) {
				if (versionablePortOps.containsKey(opDesc.getChangeId())) {
					throw new TeamRepositoryException(new IllegalArgumentException("Only one versionable level operation can be provided per versionable"));
				}
				IVersionableChange vc = currentPort.getVersionableChange(opDesc.getChangeId());
				if (vc == null) {
					throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("No versionable change found for versionable with id: {0}", opDesc.getChangeId().getUuidValue())));
				}
				// Kinds 5 and 3 may target a resolved change; every other versionable-level kind
				// is refused on one.
				if (opDesc.getKind() == 5 || opDesc.getKind() == 3) {
					// do nothing
				} else if (vc.isResolved()) {
					reportError(NLS.bind(Messages.getString("VersionablePortingData.7"), getLabelFor(vc.getVersionable())));
				}
				versionablePortOps.put(opDesc.getChangeId(), opDesc);
			} else {
				IVersionableChange vc = currentPort.getVersionableChange(opDesc.getChangeId());
				if (vc == null) {
					throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("No versionable change found for versionable with id: {0}", opDesc.getChangeId().getUuidValue())));
				}
				IChangeDetail changeDetail = vc.getChangeDetail(opDesc.getChangeDetailId());
				if (changeDetail == null) {
					throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("No versionable change detail found for versionable change detail with id: {0}:{1}", new Object[] { opDesc.getChangeId().getUuidValue(), opDesc.getChangeDetailId().getUuidValue() })));
				}
				// Detail operations mirror this: kind 3 needs a resolved detail, kind 5 accepts
				// either, and every other kind needs an unresolved one.
				if (opDesc.getKind() == 3) {
					if (!changeDetail.isResolved()) {
						reportError(NLS.bind("Invalid operation on an unresolved change detail", getLabelFor(vc.getVersionable())));
					}
				} else if (opDesc.getKind() != 5) {
					if (changeDetail.isResolved()) {
						reportError(NLS.bind("Invalid operation on a resolved change detail", getLabelFor(vc.getVersionable())));
					}
				}
				// Detail operations are grouped by the versionable's item id, one per detail id;
				// the detail phase later looks these keys up as change ids.
				UUID versionableId = vc.getVersionable().getItemId();
				Map<UUID, ICurrentPatchOperationDescriptor> detailOps = detailPortOps.get(versionableId);
				if (detailOps == null) {
					detailOps = new HashMap<UUID, ICurrentPatchOperationDescriptor>();
					detailPortOps.put(versionableId, detailOps);
				} else if (detailOps.containsKey(opDesc.getChangeDetailId())) {
					throw new TeamRepositoryException(new IllegalArgumentException("Only one operation can be provided for a particular change detail"));
				}
				detailOps.put(opDesc.getChangeDetailId(), opDesc);
			}
		}
		// Supplying a versionable-level operation and detail operations under the same key is
		// refused.
		for (UUID versionableId  : versionablePortOps.keySet()) {
			if (detailPortOps.containsKey(versionableId)) {
				throw new TeamRepositoryException(new IllegalArgumentException("Operations cannot be provided for a versioanble and for the details within that versionable"));
			}
		}
		
		IChangeSetHandle targetChangeSet = currentPort.getTargetChangeSet();
		

		
		CommitAssistant committer = new CommitAssistant(targetChangeSet);

		// Iteration follows HashMap order, not the order of the operations array.
		for (ICurrentPatchOperationDescriptor portOp : versionablePortOps.values()) {
			UUID id = portOp.getChangeId();
			VersionableChange vc = (VersionableChange) currentPort.getVersionableChange(id);
			IVersionable latestState = getLatestState(vc.getVersionable());
			// Kind 6 reparents the item under the folder whose id arrived in the detail id slot;
			// only changes passing isOkToSetParent accept it.
			if (portOp.getKind() == 6) { 
				IFolderHandle newParent = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(portOp.getChangeDetailId(), null);
				if (!isOkToSetParent(vc)) {
					reportError(NLS.bind(Messages.getString("VersionablePortingData.5"), getLabelFor(vc.getVersionable())));
				} else {
					IMoveChangeDetail move = vc.getMoveChangeDetail();
					// Item still present: a change without a move detail is refused; otherwise the
					// working copy is moved only when its latest parent differs, the move's after
					// name is applied for renames, the move detail is resolved, and the change is
					// resolved once no detail is left open.
					if (latestState != null) {
						if (move != null) {
							if (!latestState.getParent().sameItemId(newParent)) {
								IVersionable workingCopy = getWorkingCopy(vc.getVersionable());
								workingCopy.setParent(newParent);
								if (move.isRename()) {
									workingCopy.setName(move.getAfterName());
								}
								committer.addItemToSave(workingCopy);
							}
							((ChangeDetail) move).setResolved(true);
							boolean setResolved = true;
							for (IChangeDetail cd : vc.getChanges()) {
								if (!cd.isResolved()) {
									setResolved = false;
									break;
								}
							}
							if (setResolved) {
								committer.addItemToMarkAsResolved(vc);
							}
							handleMove(vc.getVersionable());
						} else {
							reportError(NLS.bind(Messages.getString("VersionablePortingData.6"), getLabelFor(vc.getVersionable())));
						}
					} else {
						// Item absent from the latest state: a working copy of the after state is
						// placed under the new parent and the change resolved; any dependency on a
						// parent change is cut on both sides, the stored path becomes the new
						// parent's configuration path when one is found, and children blocked on
						// this change are released against its after state.
						IVersionable afterState = getAfterState(vc.getVersionable());
						IVersionable workingCopy = (IVersionable) afterState.getWorkingCopy();
						workingCopy.setParent(newParent);
						committer.addItemToSave(workingCopy);
						committer.addItemToMarkAsResolved(vc);
						if (vc.getDependsOnId() != null) {
							IVersionableChange parentChange = currentPort.getVersionableChange(vc.getDependsOnId());
							if (parentChange != null) {
								if (parentChange.getChildChanges().contains(vc.getId())) {
									parentChange.getChildChanges().remove(vc.getId());
								}
							}
							vc.setDependsOnId(null);
						}
						Map<UUID, List<INameItemPair>> parentPaths = new HashMap<UUID, List<INameItemPair>>();
						pathProvider.fetchPathsInConfiguration(new IVersionableHandle[] { newParent }, parentPaths);
						List<INameItemPair> parentPath = parentPaths.get(newParent.getItemId());
						if (parentPath != null) {
							vc.getParentPath().clear();
							vc.getParentPath().addAll(clonePath(parentPath));
						}
						processBlockedChanges(vc, vc.getAfterState(), committer);
					}
				}				
			} else if (portOp.getKind() == 2) {
				// Kind 2 resolves manually, including qualifying children; unless forced it is
				// refused when the latest state still equals the configuration state, meaning
				// nothing was ported for the item yet.
				if (!portOp.isForce() && !hasPortedChangeFor(vc.getVersionable())) {
					reportError(NLS.bind(Messages.getString("UpdateCurrentPortOperation.1"), getLabelFor(vc.getVersionable())));
				} else {
					performMarkAsResolved(committer, vc);
				}
			} else if (portOp.getKind() == 4 || portOp.getKind() == 1) {
				// Kinds 4 and 1 first try the cases needing no edit: before and after present with
				// no details, identical before and after, or an after state already equal to the
				// latest one; each only resolves the change.
				if (vc.getBeforeState() != null && vc.getAfterState() != null && vc.getChanges().isEmpty()) {
					committer.addItemToMarkAsResolved(vc);
				} else if (vc.getBeforeState() != null && statesMatch(vc.getBeforeState(), vc.getAfterState())) {
					// no change
					committer.addItemToMarkAsResolved(vc);
				} else if (statesMatch(vc.getAfterState(), latestState)) {
					committer.addItemToMarkAsResolved(vc);					
				} else if (vc.kind() == 1) {
					if (hasPortedChangeFor(vc.getVersionable())) {
						if (portOp.getKind() != 1 || !portOp.isForce()) {
							reportError(NLS.bind(Messages.getString("UpdateCurrentPortOperation.2"), getLabelFor(vc.getVersionable())));
						}
					}							
					if (vc.getAfterState() == null) {
						if (latestState == null) {
							// no change
						} else {
							committer.addItemToDelete(vc.getVersionable());
						}
					} else {
						committer.addItemToRevert(vc.getAfterState());
						if (vc.getMoveChangeDetail() != null) {
							handleMove(vc.getAfterState());
						}
					}
					committer.addItemToMarkAsResolved(vc);
				} else if (vc.kind() == 3 || vc.kind() == 2) {
					// Operation kind 1 on a change of kind 2 or 3 accepts only type 4, type 8 or
					// changes with bit 0x20, and, unless forced, only when nothing was ported yet.
					if (portOp.getKind() == 1) {
						if (!portOp.isForce() && hasPortedChangeFor(vc.getVersionable())) {
							reportError(NLS.bind(Messages.getString("UpdateCurrentPortOperation.2"), getLabelFor(vc.getVersionable())));
						}
						if (vc.changeType() != 4 && vc.changeType() != 8 && (vc.getFlags() & 0x20) == 0) {
							reportError(NLS.bind(Messages.getString("CurrentPatchContext.0"), getLabelFor(vc.getVersionable())));
						} else if (vc.changeType() == 4) {
							if (latestState == null) {
								// already gone - just resolve
								committer.addItemToMarkAsResolved(vc);
							} else {
								// delete the item and its descendants
								ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);
								rtc.visitStateSelectionsForItemsAndDescendants(configHandle, Collections.singletonList((VersionableHandle) vc.getVersionable()), new ScmTransactionContext.StateSelectionVisitor() {
									protected boolean visit(IVersionableHandle handle) throws TeamRepositoryException {
										committer.addItemToDelete(handle);
										IVersionableChange change = currentPort.getVersionableChange(handle.getItemId());
										if (change != null) {
											committer.addItemToMarkAsResolved(change);
										}
										return true;
									}
								});
							}
						} else if ((vc.getFlags() & 0x80) != 0) {
							// Bit 0x80 with a stored parent path: the item is placed under the
							// last folder of that path, merging with whatever already sits there
							// under the target name. Subtree after states are cached first because
							// saveVersionableInParent reads them through getState, which throws on
							// a miss.
							List<INameItemPair> parentPath = vc.getParentPath();
							if (parentPath != null && parentPath.size() > 0) {
								INameItemPair nip = parentPath.get(parentPath.size() - 1);
								IFolderHandle currentParent = (IFolderHandle) nip.getItem();
								IVersionableHandle collision = findVersionable(currentParent, getTargetName(vc));
										
								cacheAfterStatesOfSubtree(vc);								
								
								mergeCollision(vc, currentParent, parentPath, collision, committer);
							} else {									
								reportError(NLS.bind(Messages.getString("UpdateCurrentPortOperation_0"), getLabelFor(vc.getVersionable())));
							}
						} else {
							// Otherwise the after state is reverted in and children blocked on
							// this change are released after it.
							committer.addItemToRevert(vc.getAfterState());
							committer.addItemToMarkAsResolved(vc);
							processBlockedChanges(vc, vc.getAfterState(), committer);
						}
					} else {
						// Operation kind 4: type 12 becomes one auto-resolve operation per
						// unresolved detail, passing on flag bit 2 of the operation; these join
						// detailPortOps and run in the detail phase below.
						if (vc.changeType() == 12) {
							// we'll handle the details
							HashMap<UUID, ICurrentPatchOperationDescriptor> detailOps = new HashMap<UUID, ICurrentPatchOperationDescriptor>();
							for (IChangeDetail cd : vc.getChanges()) {
								if (!cd.isResolved()) {	
									detailOps.put(cd.getId(), ICurrentPatchOperationDescriptor.FACTORY.autoResolve(cd.getParentId(), cd.getId(), (portOp.getFlags() & 2) != 0));
								}
							}
							if (!detailOps.isEmpty()) {
								detailPortOps.put(vc.getId(), detailOps);
							}
						} else if (vc.changeType() == 4) {
							if (latestState == null) {
								// deleted - resolve
								committer.addItemToMarkAsResolved(vc);
							}
						} else if ((vc.getFlags() & 0x10) != 0) {
							if (portOp.getKind() == 4 && (portOp.getFlags() & 2) != 0) {
								// ok
							} else {
								reportError(NLS.bind(Messages.getString("UpdateCurrentPortOperation.3"), getLabelFor(vc.getVersionable())));
							}
						}
					}
				}
			} else if (portOp.getKind() == 3) {
				// Kind 3 clears manual resolutions only, on the change and its details, and throws
				// when there is none.
				committer.addItemToMarkAsUnresolved(vc, true, true);
			} else if (portOp.getKind() == 5) {
				// undo only when the latest state differs from the configuration state
				boolean commitUndo = true;
				IVersionable configurationState = getConfigurationState(vc.getVersionable());
				// The reference test covers both being null; otherwise they differ when exactly
				// one is null or the state ids differ. When they differ the stored path is
				// adjusted for moved, 0x40 or 0x100 changes, with folders releasing blocked
				// children against a null state, before the undo is queued.
				if (latestState != configurationState && (latestState == null || configurationState == null || !latestState.sameStateId(configurationState))) {
					if (vc.getMoveChangeDetail() != null) {
						handleMove(vc.getAfterState());
					} else if ((vc.getFlags() & 0x40) != 0) {
						vc.getParentPath().clear();
						if (vc.getVersionable() instanceof IFolderHandle) {
							processBlockedChanges(vc, null, committer);
						}
					} else if ((vc.getFlags() & 0x100) != 0) {
						IVersionableChange parentChange = currentPort.getVersionableChange(vc.getDependsOnId());
						if (parentChange != null && parentChange.getParentPathHint() == null) {
							vc.getParentPath().clear();
							if (vc.getVersionable() instanceof IFolderHandle) {
								processBlockedChanges(vc, null, committer);
							}
						}
					}
				} else {
					commitUndo = false;
				}
				if (commitUndo) {
					committer.addItemToUndo(vc.getVersionable());
				}
				// The change and every detail are unresolved immediately, whether or not an undo
				// was queued.
				committer.addItemToMarkAsUnresolved(vc, true, false);
			} else {
				throw new IllegalArgumentException(NLS.bind("Unknown operation kind {0}", Integer.valueOf(portOp.getKind())));
			}
		}
		// Detail phase, one entry per change. A forced kind 1 or a kind 4 operation that targets a
		// move detail is held apart, because its destination may collide with an existing item;
		// every other operation goes straight to the participant.
		for (Map.Entry<UUID, Map<UUID, ICurrentPatchOperationDescriptor>> entry : detailPortOps.entrySet()) {
			VersionableChange vc = (VersionableChange) currentPort.getVersionableChange(entry.getKey());
			ICurrentPatchOperationDescriptor moveChangeDetailOp = null;
			List<ICurrentPatchOperationDescriptor> resolveDetailOps = new ArrayList<ICurrentPatchOperationDescriptor>(entry.getValue().size());
			for (ICurrentPatchOperationDescriptor op : entry.getValue().values()) {
				if ((op.getKind() == 1 && op.isForce()) || op.getKind() == 4) {
					IChangeDetail changeDetail = vc.getChangeDetail(op.getChangeDetailId());
					if (changeDetail instanceof IMoveChangeDetail) {
						moveChangeDetailOp = op;
					} else {
						resolveDetailOps.add(op);
					}
				} else {
					resolveDetailOps.add(op);
				}
			}
			boolean considerResolvingParent = true;
			if (moveChangeDetailOp != null) {
				IMoveChangeDetail moveChangeDetail = (IMoveChangeDetail) vc.getChangeDetail(moveChangeDetailOp.getChangeDetailId());
				IVersionable latest = getLatestState(vc.getVersionable());
				// Both flags compare the move detail against the latest state; with no latest
				// state both are false and the operation is passed through unchanged.
				boolean needsMove = (latest != null) && moveChangeDetail.isMove() && !latest.getParent().sameItemId(moveChangeDetail.getAfterParent());
				boolean needsRename = (latest != null) && moveChangeDetail.isRename() && !latest.getName().equals(moveChangeDetail.getAfterName());
				if (needsMove || needsRename) {
					IFolderHandle targetParent;
					if (needsMove) {
						targetParent = moveChangeDetail.getAfterParent();
					} else {
						targetParent = latest.getParent();
					}
					String targetName;
					if (needsRename) {
						targetName = moveChangeDetail.getAfterName();
					} else {
						targetName = latest.getName();
					}
					// The destination combines the moved-to parent or the current one with the new
					// name or the current one; a rename alone looks up the new name in the latest
					// parent.
					IVersionableHandle collision = findVersionable(targetParent, targetName);
					if (collision == null) {
						if (moveChangeDetail.isMove()) {
							// With no collision, a move into a folder the configuration lacks
							// throws ProducesOrphansInConfigurationException unless the operation
							// is kind 4 with flag bit 2, in which case the operation is dropped
							// and the move detail stays as it is.
							Map<UUID, IVersionableHandle> states = fetchConfigurationStateHandles(new IVersionableHandle[] { targetParent });
							if (states == null || states.isEmpty() || states.get(targetParent.getItemId()) == null) {
								// target parent is not in the configuration
								if (moveChangeDetailOp.getKind() == 1 || (moveChangeDetailOp.getFlags() & 2) == 0) {
									throw new ProducesOrphansInConfigurationException(NLS.bind(Messages.getString("VersionablePortingData.1"), getLabelFor(vc.getVersionable())));
								}
							} else {
								resolveDetailOps.add(moveChangeDetailOp);
							}
						} else {
							resolveDetailOps.add(moveChangeDetailOp);							
						}
					} else {
						// A collision under kind 4 is refused without flag bit 2 and otherwise
						// leaves the operation out. A forced kind 1 clears the way: two folders
						// are merged, a folder in the way of a file is deleted with its subtree,
						// and any other item in the way is deleted.
						if (moveChangeDetailOp.getKind() == 4) {
							if ((moveChangeDetailOp.getFlags() & 2) == 0) {
								reportError(NLS.bind(Messages.getString("VersionablePortingData.2"), getLabelFor(vc.getVersionable())));
							}
						} else if (collision instanceof IFolderHandle) {
							if (vc.getVersionable() instanceof IFolderHandle) {
								// this is a name collision, so we'll try to resolve by merging this folder
								// with the one that's in the way
								mergeMoveWithCollision(vc, targetParent, targetName, collision, committer);
								((ChangeDetail) moveChangeDetail).setResolved(true);
							} else {
								// delete the colliding folder
								committer.addFolderToDeleteSubtree((IFolderHandle) collision);
								resolveDetailOps.add(moveChangeDetailOp);
							}
						} else {
							committer.addItemToDelete(collision);
							resolveDetailOps.add(moveChangeDetailOp);
						}
						
					}
				} else {
					resolveDetailOps.add(moveChangeDetailOp);
				}
			}
			
			// Participant edits land in the working copy, which updateInstruction then queues;
			// kind 5 and 3 detail operations unresolve the change, kind 3 for manual resolutions
			// only, and stop it from being re-resolved below.
			if (!resolveDetailOps.isEmpty()) {
				this.resolveChangeDetails(vc, resolveDetailOps);
				updateInstruction(vc.getVersionable(), committer);
				for (ICurrentPatchOperationDescriptor op : resolveDetailOps) {
					if (op.getKind() == 5 || op.getKind() == 3) {
						committer.addItemToMarkAsUnresolved(vc, false, op.getKind() == 3);
						considerResolvingParent = false;
					}
				}
			}
			// check to see if we should mark this change as resolved
			if (considerResolvingParent) {
				// Resolves the change when every detail is resolved, manually when any detail
				// carries 0x400; a change with no details resolves too, since the loop then finds
				// nothing open.
				boolean setResolved = true;
				boolean manual = false;
				for (IChangeDetail cd : vc.getChanges()) {
					if (!cd.isResolved()) {
						setResolved = false;
						break;
					} else if ((cd.getFlags() & 0x400) != 0) {
						manual = true;
					}
				}
				if (setResolved) {
					if (manual) {
						committer.addItemToManuallyMarkAsResolved(vc);
					} else {
						committer.addItemToMarkAsResolved(vc);
					}
				}
			}
		}
		// One commit for the whole batch; see makeChanges for the order of steps.
		return committer.makeChanges(itemUpdateReports, monitor);
	}

	/**
	 * Merges a moving folder into the folder already at its destination: the colliding folder's
	 * children are moved into the source folder, or deleted where the source has a child of the
	 * same name, then the colliding folder is deleted and the source renamed and moved into its
	 * place, all in the same commit.
	 */
	private void mergeMoveWithCollision(VersionableChange vc, IFolderHandle targetParent, String targetName, IVersionableHandle collision, CommitAssistant committer) throws TeamRepositoryException {
		Map<UUID, Map<String, StateSelection>> sourceSubtree = fetchSubtree(vc.getVersionable());
		Map<UUID, Map<String, StateSelection>> targetSubtree = fetchSubtree(collision);
		
		mergeMoveWithCollision(vc.getVersionable(), collision, sourceSubtree, targetSubtree, committer);
		
		committer.addItemToDelete(collision);
		IVersionable workingCopy = getWorkingCopy(vc.getVersionable());
		workingCopy.setName(targetName);
		workingCopy.setParent(targetParent);
		committer.addItemToSave(workingCopy);
		committer.addItemToMarkAsResolved(vc);
		
	}

	/**
	 * Walks the colliding folder's children by name. A name the source lacks has its item
	 * reparented into the source folder, using the patch working copy when that item has a change
	 * so its edits are kept; a name both have keeps the source's item, deletes the collision's and
	 * recurses when the deleted one is a folder. Example: source {a, b}, collision {b, c}: c moves
	 * into the source and the collision's b is deleted.
	 */
	private void mergeMoveWithCollision(IVersionableHandle source, IVersionableHandle target, Map<UUID, Map<String, StateSelection>> sourceSubtree, Map<UUID, Map<String, StateSelection>> targetSubtree, CommitAssistant committer) throws TeamRepositoryException {
		Map<String, StateSelection> sourceChildren = sourceSubtree.get(source.getItemId());
		Map<String, StateSelection> targetChildren = targetSubtree.get(target.getItemId());
		if (targetChildren == null) {
			return;
		}
		for (Map.Entry<String, StateSelection> entry : targetChildren.entrySet()) {
			StateSelection collision = sourceChildren == null ? null : sourceChildren.get(entry.getKey());
			if (collision == null) {
				IVersionable wc;
				if (currentPort.getVersionableChange(entry.getValue().getItem().getItemId()) != null) {
					wc = getWorkingCopy(entry.getValue().getItem());
				} else {
					wc = fetchItem(entry.getValue());
					wc = (IVersionable) wc.getWorkingCopy();
				}
				wc.setParent((IFolderHandle) source);
				committer.addItemToSave(wc);
			} else {
				committer.addItemToDelete(entry.getValue().getItem());
				if (entry.getValue().getItem() instanceof IFolderHandle) {
					mergeMoveWithCollision(collision.getItem(), entry.getValue().getItem(), sourceSubtree, targetSubtree, committer);
				}
			}
		}
	}

	/**
	 * Fetches the complete state named by the selection; a selection without a state id is a
	 * broken invariant.
	 */
	private IVersionable fetchItem(StateSelection sel) throws TeamRepositoryException {
		IVersionableHandle stateHandle = asStateHandle(sel);
		if (stateHandle == null) {
			throw new IllegalStateException();
		}
		return rtc.service(IScmItemService.class).fetchState(stateHandle, IScmItemService.COMPLETE);
	}

	/**
	 * Groups the selections from fetchDescendants into parent id, then child name, then selection,
	 * the shape mergeMoveWithCollision walks; two selections with the same parent and name keep
	 * the later one.
	 */
	protected Map<UUID, Map<String, StateSelection>> fetchSubtree(IVersionableHandle collision) throws TeamRepositoryException {
		Collection<StateSelection> descendants = fetchDescendants(Collections.singletonList(collision));
		
		Map<UUID, Map<String, StateSelection>> folder2ChildrenMap = new HashMap<UUID, Map<String, StateSelection>>();
		for (StateSelection stateSelection : descendants) {
			Map<String, StateSelection> children = folder2ChildrenMap.get(stateSelection.getParent());
			if (children == null) {
				children = new HashMap<String, StateSelection>();
				folder2ChildrenMap.put(stateSelection.getParent(), children);
			}
			children.put(stateSelection.getName(), stateSelection);
		}
		
		return folder2ChildrenMap;
	}

	/**
	 * Reparenting is allowed when the change carries any of bits 0x40, 0x100 or 0x80, or when its
	 * move detail carries bit 2 together with one of those bits.
	 */
	protected boolean isOkToSetParent(VersionableChange vc) {
		if ((vc.getFlags() & 0x40) != 0 ||
			(vc.getFlags() & 0x100) != 0 ||
			(vc.getFlags() & 0x80) != 0) {
			return true;
		}
		IMoveChangeDetail moveChangeDetail = vc.getMoveChangeDetail();
		if (moveChangeDetail != null && (moveChangeDetail.getFlags() & 2) != 0) {
			if ((moveChangeDetail.getFlags() & 0x40) != 0 ||
					(moveChangeDetail.getFlags() & 0x80) != 0 ||
					(moveChangeDetail.getFlags() & 0x100) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the change manually. For type 8, or type 12 with bits 0x10 and 0x20, the same
	 * applies recursively to child changes of that shape; any other child only has an unresolved
	 * move detail resolved manually, with 0x400 set at once, and is resolved as a whole when no
	 * detail remains open.
	 */
	protected void performMarkAsResolved(CommitAssistant committer, IVersionableChange vc) {
		committer.addItemToManuallyMarkAsResolved(vc);
		if (vc.changeType() == 8 || (vc.changeType() == 12 && (vc.getFlags() & 0x10) != 0 && (vc.getFlags() & 0x20) != 0)) {
			for (UUID childChangeUUID : vc.getChildChanges()) {
				IVersionableChange childChange = currentPort.getVersionableChange(childChangeUUID);
				if (childChange != null) {
					if (childChange.changeType() == 8 || (childChange.changeType() == 12 && (childChange.getFlags() & 0x10) != 0 && (childChange.getFlags() & 0x20) != 0)) {
						performMarkAsResolved(committer, childChange);						
					} else {
						IMoveChangeDetail moveChangeDetail = childChange.getMoveChangeDetail();
						if (moveChangeDetail != null) {
							if (!moveChangeDetail.isResolved()) {
								((ChangeDetail) moveChangeDetail).setResolved(true);
								((ChangeDetail) moveChangeDetail).setFlags(moveChangeDetail.getFlags() | 0x400);
								boolean setResolved = true;
								for (IChangeDetail cd : childChange.getChanges()) {
									if (!cd.isResolved()) {
										setResolved = false;
										break;
									}
								}
								if (setResolved) {
									committer.addItemToManuallyMarkAsResolved(childChange);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Null matches only null; two handles match only by equal non-null state ids.
	 */
	private boolean statesMatch(IVersionableHandle s1, IVersionableHandle s2) {
		if (s1 == null && s2 == null) {
			return true;
		} else if (s1 == null || s2 == null) {
			return false;
		} else {
			if (s1.getStateId() == null || s2.getStateId() == null) {
				return false;
			}
			return s1.getStateId().equals(s2.getStateId());
		}
	}

	/**
	 * Loads the after states of a change and its child changes into the cache, recursively; a
	 * change with no after state ends the descent, so its children are not loaded.
	 */
	private void cacheAfterStatesOfSubtree(VersionableChange change) throws TeamRepositoryException {
		List<IVersionableHandle> statesToFetch = new ArrayList<IVersionableHandle>();
		accumulateAfterStates(change, statesToFetch);
		stateCache.fetchStates(statesToFetch);
	}

	private void accumulateAfterStates(VersionableChange change, List<IVersionableHandle> statesToFetch) {
		if (change.getAfterState() != null) {
			statesToFetch.add(change.getAfterState());
			List<UUID> childChanges = change.getChildChanges();
			for (UUID uuid : childChanges) {
				VersionableChange childChange = (VersionableChange) currentPort.getVersionableChange(uuid);
				accumulateAfterStates(childChange, statesToFetch);
			}
		}
	}

	/**
	 * Places a change's item under currentParentFolder, reconciling with collision, the item
	 * already there under the target name. No collision: save the item and, for an added folder,
	 * place its child changes below it. Folder on folder: the existing folder stays, each
	 * unresolved child change is merged into it recursively, and the change is resolved without
	 * saving its own item. Otherwise the colliding item, with its subtree when it is a folder, is
	 * deleted and the item saved.
	 */
	protected void mergeCollision(final VersionableChange vc, IFolderHandle currentParentFolder, List<INameItemPair> parentPath, IVersionableHandle collision, CommitAssistant committer) throws TeamRepositoryException {
		if (collision == null) {
			IVersionableHandle stateHandle = saveVersionableInParent(vc, currentParentFolder, parentPath, committer);
			if (vc.getVersionable() instanceof IFolderHandle) {
				if (vc.changeType() == 8 || (vc.changeType() == 12 && (vc.getFlags() & 0x10) != 0 && (vc.getFlags() & 0x20) != 0)) {
					addChildSubtree(currentPort, vc, (IFolderHandle) vc.getVersionable(), appendToPath(parentPath, vc.getName(), stateHandle), committer);
				}
			}
		} else {
			if (collision instanceof IFolderHandle) {
				if (vc.getVersionable() instanceof IFolderHandle) {
					List<UUID> childChanges = vc.getChildChanges();
					for (UUID uuid : childChanges) {
						VersionableChange childChange = (VersionableChange) currentPort.getVersionableChange(uuid);
						if (!childChange.isResolved()) {
							IVersionableHandle childCollision = findVersionable((IFolderHandle) collision, getTargetName(childChange));
							mergeCollision(childChange, (IFolderHandle) collision, appendToPath(parentPath, vc.getName(), collision), childCollision, committer);
						}
					}
					committer.addItemToMarkAsResolved(vc);
				} else {
					committer.addFolderToDeleteSubtree((IFolderHandle) collision);
					saveVersionableInParent(vc, currentParentFolder, parentPath, committer);
				}
			} else {
				committer.addItemToDelete(collision);
				saveVersionableInParent(vc, currentParentFolder, parentPath, committer);
			}
		}
	}

	/**
	 * The name after any rename, else the stored name.
	 */
	private String getTargetName(IVersionableChange vc) {
		IMoveChangeDetail move = vc.getMoveChangeDetail();
		if (move == null) {
			return vc.getName();
		}
		return move.getAfterName();
	}

	/**
	 * Type 12 changes carrying bits 0x10 and 0x100 and a move detail go through moveToFolder; all
	 * others have their after state placed under the folder, their stored parent path replaced and
	 * are resolved. Returns the handle that child paths should end in.
	 */
	private IVersionableHandle saveVersionableInParent(VersionableChange vc, IFolderHandle currentParentFolder, List<INameItemPair> parentPath, CommitAssistant committer) throws TeamRepositoryException {
		IMoveChangeDetail move = null;
		if (vc.changeType() == 12 && 
				((vc.getFlags() & 0x10) != 0) && 
				((vc.getFlags() & 0x100) != 0) &&
				(move = vc.getMoveChangeDetail()) != null)  {
			return moveToFolder(vc, move, currentParentFolder, parentPath, committer);
		}
		
		IVersionableHandle handle = saveStateInParent(getState(vc.getAfterState()), currentParentFolder, committer);
		vc.getParentPath().clear();
		vc.getParentPath().addAll(clonePath(parentPath));
		committer.addItemToMarkAsResolved(vc);
		return handle;
	}

	/**
	 * Returns a copy of the path with one pair appended; the input list is left unchanged.
	 */
	private List<INameItemPair> appendToPath(List<INameItemPair> path, String name, IVersionableHandle stateHandle) {
		path = clonePath(path);
		NameItemPair p = ScmDtoFactory.eINSTANCE.createNameItemPair();
		p.setName(name);
		p.setItem(stateHandle);
		path.add(p);
		return path;
	}

	/**
	 * Reloads the change's stored states so the working copy is built from its latest state, then
	 * moves and optionally renames that working copy, resolves the move detail and, when no detail
	 * is left open, the whole change. The move is recorded through handleMove.
	 */
	private IVersionableHandle moveToFolder(VersionableChange change, IMoveChangeDetail move, IFolderHandle currentParentFolder, List<INameItemPair> parentPath, CommitAssistant committer) throws TeamRepositoryException {
		initialize(Collections.singleton(change.getId())); // ensure caching for the working copy
		IVersionable workingCopy = getWorkingCopy(change.getVersionable());
		workingCopy.setParent(currentParentFolder);
		if (move.isRename()) {
			workingCopy.setName(move.getAfterName());
		}
		committer.addItemToSave(workingCopy);
		change.getParentPath().clear();
		change.getParentPath().addAll(clonePath(parentPath));
		((MoveChangeDetail) move).setResolved(true);
		boolean setResolved = true;
		for (IChangeDetail cd : change.getChanges()) {
			if (!cd.isResolved()) {
				setResolved = false;
				break;
			}
		}
		if (setResolved) {
			committer.addItemToMarkAsResolved(change);
		}
		handleMove(change.getVersionable());
		return (IVersionableHandle) workingCopy.getItemHandle();
	}

	/**
	 * If the state already sits under the folder the item is reverted to exactly that state;
	 * otherwise a new working copy of the state, separate from workingCopies, is reparented and
	 * saved.
	 */
	private IVersionableHandle saveStateInParent(IVersionable state, IFolderHandle parentFolder, CommitAssistant committer) {
		if (state.getParent().sameItemId(parentFolder)) {
			committer.addItemToRevert((IVersionableHandle) state.getStateHandle());
			return (IVersionableHandle) state.getStateHandle();
		} else {
			IVersionable workingCopy = (IVersionable) state.getWorkingCopy();
			workingCopy.setParent(parentFolder);
			committer.addItemToSave(workingCopy);
			return (IVersionableHandle) workingCopy.getItemHandle();
		}
	}

	/**
	 * Places each unresolved child change under parentHandle and descends into qualifying child
	 * folders, extending the path with each child's name and returned handle; missing child
	 * changes are skipped.
	 */
	private void addChildSubtree(ICurrentPatch currentPort, VersionableChange change, IFolderHandle parentHandle, List<INameItemPair> parentPath, CommitAssistant committer) throws TeamRepositoryException {
		List<UUID> childChanges = change.getChildChanges();
		for (UUID uuid : childChanges) {
			VersionableChange childChange = (VersionableChange) currentPort.getVersionableChange(uuid);
			if (childChange == null) {
				continue;
			}
			if (!childChange.isResolved()) {
				IVersionableHandle stateHandle = saveVersionableInParent(childChange, parentHandle, parentPath, committer);
				if ((childChange.getVersionable() instanceof IFolderHandle) && (childChange.changeType() == 8 ||
					(childChange.changeType() == 12 && 
							(childChange.getFlags() & 0x10) != 0 && 
							(childChange.getFlags() & 0x20) != 0))) {
					addChildSubtree(currentPort, childChange, (IFolderHandle) childChange.getVersionable(), appendToPath(parentPath, childChange.getName(), stateHandle), committer);
				}
			}
		}
	}

	/**
	 * Releases children held back by vc. With a null stateHandle qualifying children only lose
	 * their stored paths, recursively. Otherwise unresolved children with an after state, bit 0x10
	 * and type 8 or type 12 with 0x20 are reverted to their after state, resolved and descended
	 * into; children whose move detail carries bits 2 and 0x100 are moved to their move
	 * destination without descending. Both kinds get vc's path plus a pair for vc when vc has a
	 * path.
	 */
	private void processBlockedChanges(VersionableChange vc, IVersionableHandle stateHandle, CommitAssistant committer) throws TeamRepositoryException {
		List<UUID> childChanges = vc.getChildChanges();
		if (childChanges.isEmpty()) {
			return;
		}
		for (UUID uuid : childChanges) {
			VersionableChange blockedChange = (VersionableChange) currentPort.getVersionableChange(uuid);
			IMoveChangeDetail move = blockedChange.getMoveChangeDetail();
			if (!blockedChange.isResolved() && blockedChange.getAfterState() != null
					&& (blockedChange.getFlags() & 0x10) != 0
					&& (blockedChange.changeType() == 8 || 
							(blockedChange.changeType() == 12 && (blockedChange.getFlags() & 0x20) != 0))) {
				if (stateHandle == null) {
					blockedChange.getParentPath().clear();
					processBlockedChanges(blockedChange, null, committer);									
				} else {
					committer.addItemToMarkAsResolved(blockedChange);
					committer.addItemToRevert(blockedChange.getAfterState());
					if (!vc.getParentPath().isEmpty()) {
						blockedChange.getParentPath().clear();
						blockedChange.getParentPath().addAll(clonePath(vc.getParentPath()));
						NameItemPair p = ScmDtoFactory.eINSTANCE.createNameItemPair();
						p.setName(vc.getName());
						p.setItem(stateHandle);
						blockedChange.getParentPath().add(p);
					}
					processBlockedChanges(blockedChange, blockedChange.getAfterState(), committer);									
				}
			} else if (blockedChange.changeType() == 12 && move != null && (move.getFlags() & 2) != 0 && (move.getFlags() & 0x100) != 0) {
				if (stateHandle != null) {
					initialize(Collections.singleton(blockedChange.getId())); // ensure caching for the working copy
					IVersionable workingCopy = getWorkingCopy(blockedChange.getVersionable());
					workingCopy.setParent(move.getAfterParent());
					workingCopy.setName(move.getAfterName());
					committer.addItemToSave(workingCopy);
					((MoveChangeDetail) move).setResolved(true);
					if (!vc.getParentPath().isEmpty()) {
						blockedChange.getParentPath().clear();
						blockedChange.getParentPath().addAll(clonePath(vc.getParentPath()));
						NameItemPair p = ScmDtoFactory.eINSTANCE.createNameItemPair();
						p.setName(vc.getName());
						p.setItem(stateHandle);
						blockedChange.getParentPath().add(p);
					}
					boolean setResolved = true;
					for (IChangeDetail cd : blockedChange.getChanges()) {
						if (!cd.isResolved()) {
							setResolved = false;
							break;
						}
					}
					if (setResolved) {
						committer.addItemToMarkAsResolved(blockedChange);
					}
					handleMove(blockedChange.getVersionable());
				}
			}
		}
	}
	

	/**
	 * Creates a patch from a completed change set, refused with ActiveChangeSetsOverlapException
	 * when any active change set in the entry's history touches one of the source's items. The
	 * source change set is accepted into the component silo with a collector that ignores gaps and
	 * requests an approximate common ancestor; the resulting report store and gap set drive the
	 * initial flags in initializeChanges.
	 */
	public ICurrentPatch createCurrentPort(IChangeSetHandle handle, ChangeSet sourceChangeSet, String comment, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		List<IChangeSetHandle> activeChangeSetHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, entry.getHistoryGraphNode());
		if (!activeChangeSetHandles.isEmpty()) {
			Set<UUID> itemsToPatch = new HashSet<UUID>();
			for (Object o : sourceChangeSet.getChanges()) {
				IChange change = (IChange) o;
				itemsToPatch.add(change.item().getItemId());
			}
			List<ChangeSet> changeSetStates = rtc.fetchLatest(activeChangeSetHandles);
			for (ChangeSet changeSet : changeSetStates) {
				for (Object o : changeSet.getChanges()) {
					IChange change = (IChange) o;
					if (itemsToPatch.contains(change.item().getItemId())) {
						throw new ActiveChangeSetsOverlapException(Messages.getString("CurrentPatchContext.2"));
					}
				}
			}
		}
  		final WorkspaceOperationDescriptor operation = null;
  		GapUtil.GapInfoCollector collector = new GapUtil.GapInfoCollector(operation) {
			public void handleGap(IComponentHandle component) throws GapException {
			}
			
			public boolean isApproximateCommonAncestor() {
				return true;
			}
		};
		ItemReportStore itemReportStore = AcceptImpl.acceptIntoComponentSilo(entry, Collections.singletonList(handle),
						null, Collections.EMPTY_LIST, true, false, collector, rtc, operation);
		

		// Default comment, replaced by one built from the source's comment when that is non-empty.
		String newComment = Messages.getString("VersionablePortingData.3"); //$NON-NLS-1$
		if (sourceChangeSet.getComment() != null && !sourceChangeSet.getComment().isEmpty()) {
			newComment = NLS.bind(Messages.getString("VersionablePortingData.4"), sourceChangeSet.getComment());
		}
		
		this.createCurrentPort(sourceChangeSet, newComment, monitor);
		initializeChanges(collector, itemReportStore);
		
		return currentPort;
	}

	/**
	 * Sets the first flags of every change as kind | type | details: kind 3 for items with a gap,
	 * 2 for newly conflicted items, plus 0x10 when the conflict is incidental, and 1 otherwise;
	 * type 4 without an after state, 8 without a before state, 12 otherwise. For example a
	 * conflicted, non-incidental item with no before state gets 2 | 8 = 10. calculateChangeFlags
	 * then refines all changes in initial mode.
	 */
	private void initializeChanges(GapUtil.GapInfoCollector collector, ItemReportStore itemReportStore) throws TeamRepositoryException {
		Set<UUID> gappedItems = collector.keySet(entry.getComponent());
		
		Set<UUID> allIds = new HashSet<UUID>();
		for (IVersionableChange pc : currentPort.getVersionableChanges()) {
			VersionableChange change = (VersionableChange) pc;
			if (change == null) {
				throw new IllegalStateException();
			}
			int details = 0;
			int kind = 0;
			UUID itemId = change.getVersionable().getItemId();
			if (gappedItems.contains(itemId)) {
				kind = 3;
			} else if (itemReportStore.isConsideredNewlyConflicted(itemId)) {
				kind = 2;
				if (itemReportStore.isIncidentalConflicted(itemId)) {
					details |= 0x10;
				}
			} else {
				kind = 1;
			}
			int type = 12;
			if (change.getAfterStateId() == null) {
				type = 4;
			} else if (change.getBeforeStateId() == null) {
				type = 8;
			} else {
				type = 12;
			}
			change.setFlags(kind | type | details);
			allIds.add(itemId);
		}
		calculateChangeFlags(allIds, true);
	}

	/**
	 * Recomputes flags and dependencies for the given changes and returns whether any detail
	 * update, flag or depends-on link changed. A first pass handles each unresolved change alone:
	 * details refreshed, old dependency unlinked, kind recalculated, destination collisions and
	 * missing parents detected. Later passes need the whole set: moves with blocked destinations,
	 * queued items under blocked parents, and deleted folders that still have children.
	 */
	private boolean calculateChangeFlags(Set<UUID> changeIds, boolean initial) throws TeamRepositoryException {
		Set<UUID> checkParent = new HashSet<UUID>();
		List<IVersionableHandle> deletedFolders = new ArrayList<IVersionableHandle>();
		List<IVersionableHandle> movesWithIncidentals = new ArrayList<IVersionableHandle>();
		Map<UUID, Integer> originalFlags = new HashMap<UUID, Integer>();
		Map<UUID, UUID> originalDependencies = new HashMap<UUID, UUID>();
		boolean changed = false;
		for (UUID changeId : changeIds) {
			VersionableChange change = (VersionableChange) currentPort.getVersionableChange(changeId);
			if (change == null) {
				throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("Id {0} does not reference a versionable change of this port", changeId.getUuidValue())));
			}
			// Recorded before the resolved check, so the final comparison finds an entry for every
			// id.
			originalFlags.put(change.getId(), change.getFlags());
			if (change.isResolved()) {
				continue;
			}
			if (!change.getChanges().isEmpty()) {
				changed |= updateChangeDetails(change);
			}
			// The old link is removed on both sides so a change no longer blocked ends up
			// independent; links still needed are re-created below.
			if (change.getDependsOnId() != null) {
				originalDependencies.put(change.getId(), change.getDependsOnId());
				IVersionableChange blockingChange = currentPort.getVersionableChange(change.getDependsOnId());
				if (blockingChange != null) {
					blockingChange.getChildChanges().remove(change.getId());
				}
				change.setDependsOnId(null);
			}
			int kind = change.kind();
			int type = change.changeType();
			int details = 0;
			IVersionableHandle latestState = getLatestState(change.getVersionable());
			IMoveChangeDetail moveChangeDetail = change.getMoveChangeDetail();
			// Only kinds 1 and 2 are recalculated. A change becomes 1 when the latest state equals
			// its relevant state and 2 otherwise: the after state for type 8, the before state for
			// type 4, either for type 12; with no latest state, types 4 and 8 give 1 and type 12
			// gives 2.
			if (kind == 2 || kind == 1) {
				if (latestState == null) {
					if (type == 4 || type == 8) {
						kind = 1;
					} else {
						kind = 2;
					}
				} else if (type == 8) {
					if (change.getAfterState() != null && change.getAfterState().sameStateId(latestState)) {
						kind = 1;
					} else {
						kind = 2;
					}
				} else if (type == 4) {
					if (change.getBeforeState().sameStateId(latestState)) {
						kind = 1;
					} else {
						kind = 2;
					}							
				} else if (change.getBeforeState().sameStateId(latestState) || change.getAfterState().sameStateId(latestState)) {
					kind = 1;
				} else {
					kind = 2;
				}
			}

			boolean checkForCollision = false;
			IFolderHandle targetParent = null;
			String targetName = null;
			// Where the item will land: a type 12 change whose item has no latest state gets
			// detail bits 48 (0x10 | 0x20) and is checked at its after-state location; a moved or
			// renamed type 12 at its move destination, filling unchanged parts from the
			// configuration state; a type 8 change at its after-state location.
			if (type == 12) {
				if (latestState == null) {
					details = 48;
					IVersionable afterState = getAfterState(change.getVersionable());
					if (afterState != null) {
						targetParent = afterState.getParent();
						targetName = afterState.getName();
						checkForCollision = true;
					}
				} else if (moveChangeDetail != null) {
					IVersionable configurationState = getConfigurationState(change.getVersionable());
					
					if (moveChangeDetail.isRename()) {
						targetName = moveChangeDetail.getAfterName();
					} else {
						targetName = configurationState.getName();
					}
					if (moveChangeDetail.isMove()) {
						targetParent = moveChangeDetail.getAfterParent();
					} else {
						targetParent = configurationState.getParent();
					}
					checkForCollision = true;
				}
			} else if (type == 8) {
				IVersionable afterState = getAfterState(change.getVersionable());
				if (afterState != null) {
					targetParent = afterState.getParent();
					targetName = afterState.getName();
					checkForCollision = true;
				}
			}
			
			// Deleted folders that still exist are checked at the end for remaining children.
			if (type == 4 && latestState != null) {
				if (change.getVersionable() instanceof IFolderHandle) {
					deletedFolders.add(change.getVersionable());
				}
			}
			
			// A different item at the destination raises kind 1 to 2; without a move detail the
			// change gets 0x90 (0x10 | 0x80) and depends on that item, while a move detail instead
			// gets flags 130 (0x80 | 0x02).
			if (checkForCollision) {
				IVersionableHandle collision = findVersionable(targetParent, targetName);
				if (collision != null && !collision.sameItemId(change.getVersionable()) ) {
					if (kind == 1) {
						kind = 2;
					}
					if (moveChangeDetail == null) {
						details |= 0x90;
						change.setDependsOnId(collision.getItemId());
					} else {
						((MoveChangeDetail) moveChangeDetail).setFlags(130);
					}
				}
			}
			// Parent checks apply to non-deletions that are kind 2 or 3, type 8, or have a move
			// detail. A move is queued for the second pass unless 0x20 is set; with a parent path
			// hint, a type 8 item without latest state is queued for the parent check, one with
			// latest state becomes kind 2, and a kind 3 change carrying 0x20 is queued; with no
			// hint the branch below applies.
			boolean checkForIncidentals = (kind == 3 || kind == 2) || type == 8 || moveChangeDetail != null;
			if (type != 4 && checkForIncidentals) {
				if (moveChangeDetail != null && (details & 0x20) == 0) {
					if (moveChangeDetail.isMove()) {
						movesWithIncidentals.add(change.getVersionable());
					}
				} else if (change.getParentPathHint() != null) {
					if (type == 8) {
						if (latestState == null) {
							checkParent.add(change.getId());
						} else {
							if (kind == 1) {
								kind = 2;
							}
						}
					} else {
						if (kind == 3 && (details & 0x20) != 0) {
							checkParent.add(change.getId());
						}
					}
				} else {
					// saved parent is gone
					if (kind == 1) {
						kind = 2;
					}
					// Detail bits 80 (0x10 | 0x40) by default, or 272 (0x10 | 0x100) when the
					// after-state parent has its own change, which then lists this item as a child
					// so processBlockedChanges can release it.
					int newFlags = 80;
					IVersionable afterState = getAfterState(change.getVersionable());
					if (afterState != null) {
						change.setDependsOnId(afterState.getParent().getItemId());
						IVersionableChange parentChange = currentPort.getVersionableChange(afterState.getParent().getItemId());
						if (parentChange != null) {
							newFlags = 272;
							parentChange.getChildChanges().add(change.getVersionable().getItemId());
						}
					}
					details |= newFlags;
				}
			}
			// Stored as kind | type | details; a kind 2, type 8 change with 0x90 stores 2 | 8 |
			// 0x90 = 0x9A.
			change.setFlags(kind | type | details);
		}
		
		// Second pass: a move is blocked when its destination has no path hint, or when the
		// destination's change is unresolved with 0x10 and any of 0x80, 0x20 or 0x40. A blocked
		// move detail gets 66 (0x40 | 0x02), or 258 (0x100 | 0x02) when the destination change
		// takes it as a child; the change keeps only kind and type, dropping detail bits from the
		// first pass.
		for (IVersionableHandle versionableHandle : movesWithIncidentals) {
			VersionableChange change = (VersionableChange) currentPort.getVersionableChange(versionableHandle.getItemId());
			IMoveChangeDetail moveChangeDetail = change.getMoveChangeDetail();
			IFolderHandle targetParent = moveChangeDetail.getAfterParent();
			boolean isBlocked = moveChangeDetail.getAfterParentPathHint() == null;
			if (!isBlocked) {
				VersionableChange parentChange = (VersionableChange) currentPort.getVersionableChange(targetParent.getItemId());
				isBlocked = parentChange != null && !parentChange.isResolved() && ((parentChange.getFlags() & 0x10) != 0) && 
				((parentChange.getFlags() & 0x80) != 0 || 
						(parentChange.getFlags() & 0x20) != 0 || 
						(parentChange.getFlags() & 0x40) != 0);
			}
			if (isBlocked) {
				int kind = change.kind();
				if (kind == 1) {
					kind = 2;
				}
				IVersionableChange parentChange = currentPort.getVersionableChange(targetParent.getItemId());
				if (parentChange == null) {
					((MoveChangeDetail) moveChangeDetail).setFlags(66);
				} else {
					parentChange.getChildChanges().add(change.getVersionable().getItemId());
					((MoveChangeDetail) moveChangeDetail).setFlags(258);
				}
				change.setFlags(kind | change.changeType());
			}
		}
		
		// Third pass for queued items whose after-state parent has a blocking change;
		// hasBlockingChangeInParentSubtree returns true only when that parent change exists, so
		// parentChange is non-null here.
		for (UUID uuid : checkParent) {
			VersionableChange change = (VersionableChange) currentPort.getVersionableChange(uuid);
			if (hasBlockingChangeInParentSubtree(change)) {
				IVersionable afterState = getAfterState(change.getVersionable());
				VersionableChange parentChange = (VersionableChange) currentPort.getVersionableChange(afterState.getParent().getItemId());
				int kind = change.kind();
				if (kind == 1) {
					kind = 2;
				}
				// Kind 1 to 3 and type 4, 8 or 12 together occupy the low four bits, so masking
				// with ~0xF keeps only detail bits: 0x9A becomes 0x90, and 0x110 is then added.
				int details = change.getFlags() & ~0xF;
				details |= 0x110;
				change.setFlags(kind | change.changeType() | details);
				change.setDependsOnId(afterState.getParent().getItemId());
				parentChange.getChildChanges().add(change.getVersionable().getItemId());
			}
		}
		
		// A deleted folder is blocked by a child in the configuration that has no change, or, in
		// the initial pass, whose change is not a kind 1 type 4 change, or, in later passes, whose
		// change is unresolved. Blocking climbs through consecutive deleted ancestors via each
		// before-state parent and stops at the first parent without a type 4 change.
		if (!deletedFolders.isEmpty()) {
			Collection<StateSelection> childSelections = fetchDescendants(deletedFolders);
			Set<UUID> blockedParents = new HashSet<UUID>();
			for (StateSelection stateSelection : childSelections) {
				VersionableChange change = (VersionableChange) currentPort.getVersionableChange(stateSelection.getItem().getItemId());
				if (change == null) {
					blockedParents.add(stateSelection.getParent());
				} else if (initial && (change.changeType() != 4 || change.kind() != 1)) {
					blockedParents.add(stateSelection.getParent());
				} else if (!initial && !change.isResolved()) {
					blockedParents.add(stateSelection.getParent());
				}
			}
			
			if (blockedParents.isEmpty()) {
				// no extra flags
			} else {
				for (UUID uuid : blockedParents) {
					VersionableChange change = (VersionableChange) currentPort.getVersionableChange(uuid);
					while (change != null) {
						if (change.changeType() == 4) {
							int kind = change.kind();
							if (kind == 1) {
								kind = 2;
							}
							// Rewrites the flags to kind | type | 0x10 | 0x200, discarding earlier
							// detail bits.
							change.setFlags(kind | change.changeType() | 0x10 | 0x200);
							IVersionable beforeState = getBeforeState(change.getVersionable());
							if (beforeState != null) {
								change = (VersionableChange) currentPort.getVersionableChange(beforeState.getParent().getItemId());
							} else {
								change = null;
							}
						} else {
							change = null;
						}
					}
				}
			}			
		}
		
		/*
		 * Did anything change?  Check the relatively inexpensive dependency attribute 
		 */
		for (UUID changeId : changeIds) {
			// A change counts as changed when its flags differ, or, when unresolved, its
			// depends-on id was added, removed or replaced.
			VersionableChange change = (VersionableChange) currentPort.getVersionableChange(changeId);
			UUID originalDependency = originalDependencies.get(changeId);
			if (change.getFlags() != originalFlags.get(changeId).intValue()) {
				changed = true;
			} else if (change.isResolved()) {
				// not our problem
			} else if (change.getDependsOnId() == null && originalDependency != null ||
					   change.getDependsOnId() != null && originalDependency == null) {
				changed = true;
			} else if (change.getDependsOnId() != null && originalDependency != null) {
				if (!change.getDependsOnId().equals(originalDependency)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Queries the configuration for child state selections under the given folders; each selection
	 * carries its parent id and name, which callers group or inspect.
	 */
	protected Collection<StateSelection> fetchDescendants(List<IVersionableHandle> deletedFolders) throws TeamRepositoryException {
		ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);	
		return ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(configHandle, deletedFolders, rtc);
	}

	/**
	 * Looks at the change of the after-state parent. A resolved parent change blocks only when the
	 * parent is missing from the configuration. A type 8 parent blocks when it has 0x10 or is
	 * itself blocked further up, recursively; a kind 3 parent blocks when it has both 0x10 and
	 * 0x20. No parent change means no block.
	 */
	private boolean hasBlockingChangeInParentSubtree(VersionableChange change) throws TeamRepositoryException {
		IVersionable afterState = getAfterState(change.getVersionable());
		VersionableChange parentChange = (VersionableChange) currentPort.getVersionableChange(afterState.getParent().getItemId());
		if (parentChange != null) {
			if (parentChange.isResolved()) {
				Map<UUID, IVersionableHandle> result = fetchConfigurationStateHandles(new IVersionableHandle[] { parentChange.getVersionable() });
				if (result.isEmpty() || (result.get(parentChange.getVersionable().getItemId()) == null)) {
					; // assume unresolved change
				} else {
					return false;
				}
			}
			if (parentChange.changeType() == 8) {
				if ((parentChange.getFlags() & 0x10) != 0 || hasBlockingChangeInParentSubtree(parentChange)) {
					return true;
				}
			} else if (parentChange.kind() == 3) {
				if ((parentChange.getFlags() & 0x10) != 0 && (parentChange.getFlags() & 0x20) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks up the child with the given name under the folder in the current configuration;
	 * callers treat null as nothing being there.
	 */
	@Override
	public IVersionableHandle findVersionable(IFolderHandle targetParent, String targetName) throws TeamRepositoryException {
		ConfigurationHandle configuration = rtc.getConfigForComponentEntry(entry);
		return ConfigurationUtils.getChildByName(rtc, configuration, targetParent, targetName);
	}

	/**
	 * Records the item so later path repair treats it as moved; recording the same item again only
	 * replaces the handle.
	 */
	public void handleMove(IVersionableHandle versionable) {
		movedVersionables.put(versionable.getItemId(), versionable);
	}

	public boolean hasStructuralChanges() {
		return !movedVersionables.isEmpty();
	}

	/**
	 * Post-commit refresh in a fixed order: changes and details of undone items are unresolved,
	 * then stored paths are rewritten, then flags are recalculated in non-initial mode. Returns
	 * whether any of the three steps changed the patch.
	 */
	public boolean updateAfterCommitAffecting(Map<UUID, IVersionableHandle> versionableMap, Set<UUID> affectedChangeIds, Set<UUID> movedItems, List<IVersionableHandle> undoneItems) throws TeamRepositoryException {
		boolean changed = false;
		for (IVersionableHandle vh : undoneItems) {
			IVersionableChange versionableChange = currentPort.getVersionableChange(vh.getItemId());
			if (versionableChange != null) {
				if (versionableChange.isResolved()) {
					((VersionableChange) versionableChange).setResolved(false);
					changed |= true;
				}
				for (IChangeDetail changeDetail : versionableChange.getChanges()) {
					if (changeDetail.isResolved()) {
						((ChangeDetail) changeDetail).setResolved(false);
						changed |= true;
					}
				}
			}
		}

		changed |= pathProvider.updateConfigurationPaths(versionableMap, affectedChangeIds, movedItems);
		changed |= calculateChangeFlags(affectedChangeIds, false);
		
		return changed;
	}

	/**
	 * True when the configuration selects a state for the item.
	 */
	@Override
	public boolean exists(IVersionableHandle handle) throws TeamRepositoryException {
		Map<UUID, IVersionableHandle> result = fetchConfigurationStateHandles(new IVersionableHandle[] { handle });
		if (result.get(handle.getItemId()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a patch from explicit versionable change inputs instead of a change set, after the
	 * same overlap check against active change sets. A freshly generated patch id names the
	 * source, and the item report store is prepared from the inputs with the same gap-ignoring
	 * collector before the patch is built and its flags initialized.
	 */
	public ICurrentPatch createCurrentPatch(ICurrentPatchInput input, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		List<IChangeSetHandle> activeChangeSetHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, entry.getHistoryGraphNode());
		if (!activeChangeSetHandles.isEmpty()) {
			Set<UUID> itemsToPatch = new HashSet<UUID>();
			for (IVersionableChangeInput vsc : input.getChanges()) {
				itemsToPatch.add(vsc.getVersionable().getItemId());
			}
			List<ChangeSet> changeSetStates = rtc.fetchLatest(activeChangeSetHandles);
			for (ChangeSet changeSet : changeSetStates) {
				for (Object o : changeSet.getChanges()) {
					IChange change = (IChange) o;
					if (itemsToPatch.contains(change.item().getItemId())) {
						throw new ActiveChangeSetsOverlapException(Messages.getString("CurrentPatchContext.4"));
					}
				}
			}
		}
		final WorkspaceOperationDescriptor operation = null;
  		GapUtil.GapInfoCollector collector = new GapUtil.GapInfoCollector(operation) {
			public void handleGap(IComponentHandle component) throws GapException {
			}
			
			public boolean isApproximateCommonAncestor() {
				return true;
			}
		};
		UUID patchId = UUID.generate();
		ItemReportStore itemReportStore = AcceptImpl.prepareUpdateReportStoreForPatch(patchId, entry, input.getChanges().toArray(new IVersionableChangeInput[input.getChanges().size()]),
						operation, collector, rtc);
		String newComment = Messages.getString("VersionablePortingData.3");
		this.createCurrentPatch(patchId, input, newComment, monitor);
		initializeChanges(collector, itemReportStore);
		
		return currentPort;
	}

	/**
	 * Same order as the change-set path: tables first, then the target change set, and currentPort
	 * last, after every change has been built; the source has type 2 and the generated patch id.
	 */
	private void createCurrentPatch(UUID patchId, ICurrentPatchInput input, String comment, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		initialize(input.getChanges());
		IChangeSet targetChangeSet = createTargetChangeSet(comment, monitor);
		CurrentPatch cp = ScmDto2Factory.eINSTANCE.createCurrentPatch();
		cp.setComponent(entry.getComponent());
		cp.setWorkspace(entry.getWorkspace());
		cp.setTargetChangeSetId(targetChangeSet.getItemId());
		ChangeSetSource source = ScmDto2Factory.eINSTANCE.createChangeSetSource();
		source.setSourceId(patchId);
		source.setSourceType(2);
		cp.setSource(source);
		for (IVersionableChangeInput change : input.getChanges()) {
			IVersionableChange vc = createChange(change);
			cp.getVersionableChangesMap().put(vc.getId(), vc);
		}
		currentPort = cp;		
	}

	private void initialize(List<IVersionableChangeInput> versionableStateChanges) throws TeamRepositoryException {
		IVersionableHandle[] versionables = initializeStateTables(versionableStateChanges);
		updateStateAndPathCaches(versionables);
	}

	/**
	 * Like the change-set variant but without the active check; a null state in an input leaves no
	 * table entry.
	 */
	private IVersionableHandle[] initializeStateTables(List<IVersionableChangeInput> versionableStateChanges) {
		IVersionableHandle[] versionables = new IVersionableHandle[versionableStateChanges.size()];
		for (int i = 0; i < versionableStateChanges.size(); i++) {
			IVersionableChangeInput change = versionableStateChanges.get(i);
			versionables[i] = change.getVersionable();
			initializedVersionables.add(versionables[i].getItemId());
			if (change.getBeforeState() != null) {
				beforeStates.put(change.getVersionable().getItemId(), change.getBeforeState());
			}
			if (change.getAfterState() != null) {
				afterStates.put(change.getVersionable().getItemId(), change.getAfterState());
			}
		}
		return versionables;
	}

	/**
	 * Builds a change from an input exactly as createChange does from a change-set change: details
	 * only when both states exist and differ.
	 */
	private IVersionableChange createChange(IVersionableChangeInput change) throws TeamRepositoryException {
		IVersionableHandle versionable = change.getVersionable();
		VersionableChange vc = ScmDto2Factory.eINSTANCE.createVersionableChange();
		vc.setVersionable(versionable);
		IVersionable beforeState = getBeforeState(versionable);
		if (beforeState != null) {
			vc.setBeforeStateId(beforeState.getStateId());
		}
		IVersionable afterState = getAfterState(versionable);
		if (afterState != null) {
			vc.setAfterStateId(afterState.getStateId());
		}
		IVersionable configurationState = getConfigurationState(versionable);
		if (configurationState != null) {
			vc.setConfigurationStateId(configurationState.getStateId());
		}
		vc.setName(getName(versionable));
		List<INameItemPair> parentPath = getParentPath(versionable);
		if (parentPath != null) {
			vc.getParentPath().addAll(parentPath);
		}
		vc.setResolved(false);
		if (beforeState != null && afterState != null && !beforeState.sameStateId(afterState)) {
			List<IChangeDetail> details = createChangeDetails(change.getVersionable());
			for (IChangeDetail cd : details) {
				((ChangeDetail) cd).setParentId(vc.getId());
				vc.getDetailedChanges().put(cd.getId(), cd);
			}
			return vc;
		}
		return vc;
	}

	/**
	 * Asks the item type's participant, or the default one, to derive details from this context's
	 * before and after states.
	 */
	private List<IChangeDetail> createChangeDetails(IVersionableHandle versionable) throws TeamRepositoryException {
		IPatchParticipant pp = PatchParticipantRegistry.getInstance().getPatchParticipant(versionable.getItemType().getNamespaceURI());
		if (pp == null) {
			return DefaultPatchParticipant.getInstance().createChangeDetails(versionable, this);			
		} else {
			return pp.createChangeDetails(versionable, this);
		}
	}

	/**
	 * True when both states exist and either the names differ or both parents are known and belong
	 * to different items; an item missing either state is never a move or rename.
	 */
	@Override
	public boolean isMoveOrRename(IVersionableHandle versionable) throws TeamRepositoryException {
		IVersionable beforeState = getBeforeState(versionable);
		if (beforeState == null) {
			return false;
		}
		IVersionable afterState = getAfterState(versionable);
		if (afterState == null) {
			return false;
		}
		if (!afterState.getName().equals(beforeState.getName())) {
			return true;
		}
		IVersionableHandle beforeParent = beforeState.getParent();
		IVersionableHandle afterParent = afterState.getParent();
		if (beforeParent != null && afterParent != null) {
			if (!beforeParent.sameItemId(afterParent)) {
				return true;
			}
		}
		return false;
	}
}
