package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntry;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server-side SCM service; every operation works through the transaction context held in rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
        IScmHistoryValidationService {
    private final ScmTransactionContext rtc;

	/**
	 * Locks the components of the given change sets and baselines in the given
	 * workspace and, if given, in the source workspace. Active change sets are
	 * locked as well if requested.
	 * 
	 * @param rtc
	 *            The transaction context
	 * @param ws
	 *            The workspace to lock the components in
	 * @param optionalSourceWorkspace
	 *            A second workspace to lock the components in, or null
	 * @param lockActiveChangeSets
	 *            Whether active change sets are locked too
	 * @param changeSets
	 *            The change sets used by the locking process.
	 * @param baselines
	 *            The baselines used by the locking process.
	 * @return the locked components
	 * @throws TeamRepositoryException
	 */
	public static List<IComponentHandle> lockComponentsForChangesetsBaselines(ScmTransactionContext rtc, IWorkspaceHandle ws,
			IWorkspaceHandle optionalSourceWorkspace,
			boolean lockActiveChangeSets, IChangeSetHandle[] changeSets,
			IBaselineHandle... baselines) throws TeamRepositoryException {

		// Null arguments are rejected; empty arrays are allowed and lock nothing but the empty
		// component set.
		if (ws == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (baselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
		List<IChangeSetHandle> csToLock = null;

    	// Change sets come first, then baselines; the batches slice this combined list.
    	List<IItemHandle> items = new ArrayList<IItemHandle>(changeSets.length + baselines.length);
		items.addAll(Arrays.asList(changeSets));
		items.addAll(Arrays.asList(baselines));
		
		// fetch the items in batches of 2048
		int left = items.size();
		// Fetches in batches of at most 2048 handles. Example: 5000 items give batches [0,2048),
		// [2048,4096) and [4096,5000) of 904.
		for (int i = 0; left > 0; ++i) {
			final int from = i * 2048;
			final int size = Math.min(2048, left);
			List<Item> fetched = rtc.fetchLatest(items.subList(from, from + size));
			for (Item item : fetched) {
				// Every fetched item that is not a change set is treated as a baseline.
				if (item instanceof IChangeSetHandle) {
					IChangeSet c = (IChangeSet) item;
			        // Keyed by component id, so a component shared by several change sets or
			        // baselines is locked once.
			        components.put(c.getComponent().getItemId(), c.getComponent());
					if (lockActiveChangeSets && c.isActive()) {
						// The list stays null when no active change set is to be locked, and null
						// is passed on to the lock.
						if (csToLock == null) {
							csToLock = new ArrayList<IChangeSetHandle>();
						}
						csToLock.add(c);
					}
				} else {
					IBaseline b = (IBaseline) item;
		            components.put(b.getComponent().getItemId(), b.getComponent());
				}
			}
			left -= size;
		}

		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = 
		    new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		// Both workspaces lock the same component set.
		toLock.put(ws, components.values());
		if (optionalSourceWorkspace != null) {
            toLock.put(optionalSourceWorkspace, components.values());
		}
		// Locking happens only after all items are fetched, so every component is known before any
		// lock is taken.
		rtc.lock(null, toLock, null, csToLock, null, null);

		// The fetched items are dropped from the cache after locking, so later reads in the
		// transaction fetch them again instead of reusing states read before the lock was held.
		for (IItemHandle h : items) {
		    rtc.removeFromCache(h);
		}
		// Returns a new list that is independent of the map.
		return new ArrayList<IComponentHandle>(components.values());
	}

    @Override
    public IComponentHandle[] getComponentsContainingVersionable(IWorkspaceHandle workspaceHandle, IVersionableHandle versionableItemHandle,
                                                                 ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
        // Sync times are validated before any access check or fetch.
        validateSyncTimes(syncTimes);
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);
        List<IComponentHandle> result = new ArrayList<IComponentHandle>();
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspaceHandle));
        List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
        List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        for (ComponentEntry entry : entries) {
            // Unreadable components are skipped silently instead of failing the call; index 0 is
            // the result for the single component passed.
            if (!validator.validateManagedItems(rtc.fetchLatest(entry.getComponent()))[0])
                continue; // Skip unreadable components
            rtc.addChangeHistoryTimeDependency(entry);
            ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);            
            Map stateSelections = internalRetrieveStateSelectionsForItems(configHandle, Collections.singletonList(versionableItemHandle), rtc);
            UUID itemId = versionableItemHandle.getItemId();
            StateSelection sel = (StateSelection) stateSelections.get(itemId);
            // A selection without a state means the versionable is not in that component's
            // configuration.
            if (sel != null && sel.getState() != null)
                result.add(entry.getComponent());
        }
        
        return result.toArray(new IComponentHandle[result.size()]);
    }

    @Override
    public IRepositoryProgressMonitor saveProgress(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        
        // if the monitor exists, get all required fields.
        // otherwise create from scratch
        RepositoryProgressMonitor newMonitor = null;
        try {
            RepositoryProgressMonitor oldMonitor = (RepositoryProgressMonitor)rtc.repositoryItemService().fetchItem(monitor,
                                                                                                        IRepositoryItemService.COMPLETE);
            newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            // The predecessor is the stored state, so the save is an update of that state and not
            // a new item.
            newMonitor.setPredecessor(oldMonitor.getStateId());
            // Cancellation is sticky. A client cancel sets it and keeps the stored server message,
            // while a non-cancelled client can never clear a stored cancellation.
            if (monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                // keep server message. maybe there is something useful in the message
                newMonitor.setMessage(oldMonitor.getMessage());
            } else {
                // new message, keep the stored cancelled state
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(oldMonitor.isCancelled());
            }
            // has to be kept
            newMonitor.setCreated(oldMonitor.getCreated());
        } catch (ItemNotFoundException e) {
            // A monitor that was deleted is not recreated; null is returned instead.
            if (rtc.getScmMediator().isProgressMonitorDeleted(monitor)) {
                return null;
            }
            // doesn't exist yet, create completely new
            newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            if (monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                newMonitor.setMessage(newMonitor.getMessage());
            } else {
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(false);
            }
        }
        return doSaveProgress(newMonitor);
    }

    private IRepositoryProgressMonitor doSaveProgress(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        RepositoryProgressMonitor mon = ((RepositoryProgressMonitor)monitor);
        // Only new monitors get the context and a created time. Updates carry the created time
        // over from the stored state.
        if (mon.isInitialState()) {
            // new monitors are application managed
            mon.setContextId(IContext.APPLICATION_MANAGED);
            mon.setCreated(rtc.getTransactionTime());
        }
        IRepositoryProgressMonitorHandle monitorHandle = (IRepositoryProgressMonitorHandle)rtc.repositoryItemService().saveItemInTxn(monitor);
        // Re-fetched so the caller gets the saved state, not the working copy.
        return (IRepositoryProgressMonitor)rtc.repositoryItemService().fetchItem(monitorHandle, IRepositoryItemService.COMPLETE);
    }

    @Override
    public IUpdateReport compareWorkspaceConfigurations(
            IWorkspaceHandle sourceWorkspace,
            IWorkspaceHandle targetWorkspace, IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(sourceWorkspace);
        validator.checkReadAccess(targetWorkspace);

        Workspace local = WorkspaceUtils.retrieve(sourceWorkspace, rtc);
        Workspace remote = WorkspaceUtils.retrieve(targetWorkspace, rtc);

        // ensure that if any change occurs to either workspace, operation will be tried again
        rtc.addWorkspaceTimeDependency(local);
        rtc.addWorkspaceTimeDependency(remote);
        
        // Only null means "all common components" here; an empty array goes to the explicit-list
        // compare. The baseline set compare below treats empty like null.
        if (componentsToConsider == null) {
            ScmServiceOperation op = new WsCompareCommonCompConfigurationsOperation(sourceWorkspace, targetWorkspace, rtc);
            return (IUpdateReport)op.run(monitor);
        }

        ScmServiceOperation op = new WsCompareCompConfigurationsOperation(sourceWorkspace, targetWorkspace, Arrays.asList(componentsToConsider), rtc);
        return (IUpdateReport)op.run(monitor);
        
    }

    @Override
    public IUpdateReport compareBaselineSetConfigurations(IBaselineSetHandle sourceBaselineSet,
            IBaselineSetHandle targetBaselineSet, IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(sourceBaselineSet);
        validator.checkReadAccess(targetBaselineSet);

        // Null or empty both mean comparing all common components.
        if (componentsToConsider == null || componentsToConsider.length == 0) {
            ScmServiceOperation op = new SnapshotCompareCommonCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, rtc);
            return (IUpdateReport)op.run(monitor);
        }

        ScmServiceOperation op = new SnapshotCompareCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, Arrays.asList(componentsToConsider), rtc);
        return (IUpdateReport)op.run(monitor);

    }

    /**
     * @param workspace
     * @param syncTimes
     * @return the components in the given workspace. Components without read access for the
     *         current user will be filtered out.
     * @throws TeamRepositoryException
     */
    @Override
    public IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, 
                                                        ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        Workspace local = WorkspaceUtils.retrieve(workspace, rtc);
        // Access to the workspace itself is enforced, and its unreadable components are then
        // filtered out rather than failing the call.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(local);

        rtc.addWorkspaceTimeDependency(local);

        List<IComponentHandle> components = new ArrayList<IComponentHandle>(WorkspaceUtils.findComponentsInWorkspace(local, rtc));
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
 
        components = validator.filterForReadAccess(components); 
        return components.toArray(new IComponentHandle[components.size()]);
    }

    @Override
    public IBaseline[] getMostRecentBaselinesAffecting(IWorkspaceHandle workspace,
                                                       IComponentHandle component, IFolderHandle[] folders,
                                                       IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // The time dependency on the workspace is registered before the access check and any
        // lookup.
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspace));
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, component);

        ComponentEntry currentComponentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (currentComponentEntry == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
            return null;
        }
        // A change in the component's history makes the transaction retry.
        rtc.addChangeHistoryTimeDependency(currentComponentEntry);

        IBaselineHandle latestBaseline = currentComponentEntry.getBasis();
        HistoricEntry currentBasisEntry  = rtc.fetchHistoricBasisEntry(currentComponentEntry, currentComponentEntry.getIndex());

        // The current basis index comes from the historic basis entry when one exists, else from
        // the component entry's own historic index. Every stored folder entry is compared against
        // this value.
        final long currentBasisIndex = currentBasisEntry != null ? currentBasisEntry.getIndex() : currentComponentEntry.getHistoricEntryIndex();
        ConfigurationHandle configForChangeHistory = rtc.getConfigForComponentEntry(currentComponentEntry);

        // we have to find out if the specified folders have changed between the latest and the last
        //  regular baseline affecting them
        Map stateSelections = internalRetrieveStateSelectionsForItems(configForChangeHistory, Arrays.asList(folders), rtc);

        // do a clean up of phantom entries
        FoldersBaselineMapUtility.cleanupPhantoms(rtc, configForChangeHistory, workspace, component, folders);
        
        // from now on we have to consider every folder individually because we have to check
        //  that last baseline that affected the folder and then react on it

        Map<UUID, FolderLastModifiedInWorkspaceEntry> potentiallyChangedFolders = new HashMap<UUID, FolderLastModifiedInWorkspaceEntry>();

        // the second map caches retrieved baselines that are required to run the compare
        Map<UUID, IBaselineHandle> baselinesToFetch = new HashMap<UUID, IBaselineHandle>();

        // Depending on a folder we also have to fetch historic entries later.
        Set<Long> historicEntriesToFetch = new HashSet<Long>();

        // we need to keep track of which historic baseline entries are relevant so that we later
        // can map the historic baseline entry to a baseline we can return
        Map<Long, IBaselineHandle> indexToHistoricBases = new HashMap<Long, IBaselineHandle>();

        // The latest baseline is always fetched, since folders without an entry resolve to it.
        baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);

        for (IFolderHandle folderHandle : folders) {
            UUID itemId = folderHandle.getItemId();

            StateSelection sel = (StateSelection)stateSelections.get(itemId);
            // A folder that is not in the configuration fails the whole call. The message carries
            // the path when it can be found; otherwise the unknown path is logged first.
            if (sel == null || sel.getState() == null) {
                // the folder is not in the configuration
                String pathOrNull = ConfigurationUtils.getPathOrNull(configForChangeHistory, folderHandle, rtc);
                if (pathOrNull != null) {
                    throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmServiceInternal.14"), pathOrNull, new Object[0]));
                }
                ItemNotFoundException tre = new ItemNotFoundException(Messages.getString("ScmServiceInternal.31"), folderHandle);
                ConfigurationUtils.logUnknownPath(tre, configForChangeHistory, folderHandle, rtc);
                throw tre;
            } else {
                // Lookup order is the folder's own entry, then the parent folder's entry, which is
                // copied into a new record for this folder.
                FolderLastModifiedInWorkspaceEntry entry = FoldersBaselineMapUtility.fetchPreviousBaseline(rtc, workspace, component, folderHandle);
                if (entry == null) {
                    // use the entry of the parent folder
                    entry = FoldersBaselineMapUtility.fetchParentPreviousBaseline(rtc, configForChangeHistory, this, workspace, component, folderHandle);
                    if (entry != null) {
                        FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, entry.getHistoricBasisIndex(), entry.getLastComparedHistoricBasisIndex());
                    }
                }
                // With no entry at all, a record pointing at the current basis for both indexes is
                // stored, and the folder's result is the latest baseline.
                if (entry == null) {
                    FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, currentBasisIndex, currentBasisIndex);
                    baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);
                } else {
                    potentiallyChangedFolders.put(itemId, entry);
                    historicEntriesToFetch.add(entry.getHistoricBasisIndex());
                    // if the basis was the old one
                    if (entry.getHistoricBasisId() != null || entry.getLastComparedHistoricBasisIndex() != currentBasisIndex) {
                        if (entry.getHistoricBasisId() != null) {
                            IBaselineHandle bh =
                                (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(entry.getHistoricBasisId(), null);
                            baselinesToFetch.put(entry.getHistoricBasisId(), bh);
                        } else {
                            // fetch historic baseline
                            HistoricEntry historicEntry = rtc.fetchHistoricEntry(currentComponentEntry, entry.getLastComparedHistoricBasisIndex());
                            IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(historicEntry.getBasisId(), null);
                                // Indexes resolved here are recorded so the bulk lookup below
                                // skips them.
                                indexToHistoricBases.put(historicEntry.getIndex(), bh);
                            baselinesToFetch.put(bh.getItemId(), bh);
                        }
                    }
                } 
            }
        }

        if (historicEntriesToFetch.size() > 0) {
            // reduce this set by what we retrieved before

            historicEntriesToFetch.removeAll(indexToHistoricBases.keySet());
            if (historicEntriesToFetch.size() > 0) {
                indexToHistoricBases.putAll(ChangeHistoryUtils.getBaselinesFromHistory(currentComponentEntry, historicEntriesToFetch, rtc));
            }
            // now use the retrieved values to fetch the corresponding baselines
            for (IBaselineHandle baselineHandle : indexToHistoricBases.values()) {
                baselinesToFetch.put(baselineHandle.getItemId(), baselineHandle);
            }
        }

        Map<UUID, Baseline> baselineMap = Collections.emptyMap();
        if (baselinesToFetch.size() > 0) {
            List<IBaselineHandle> toFetch = new ArrayList<IBaselineHandle>(baselinesToFetch.values());
            baselinesToFetch.clear();
            List<Baseline> baselines = rtc.fetchLatest(toFetch);
            baselineMap = new HashMap<UUID, Baseline>();
            for (Baseline b: baselines) {
                baselineMap.put(b.getItemId(), b);
            }
        }

        // Results are positional: result[j] belongs to folders[j].
        final IBaseline[] result = new IBaseline[folders.length];
        for (int j = 0; j < folders.length; j++) {
            IFolderHandle folder = folders[j];
            final UUID itemId = folder.getItemId();
            FolderLastModifiedInWorkspaceEntry entry = potentiallyChangedFolders.get(itemId);

            // no previous entry for this folder: the latest baseline applies
            if (entry == null) {
                result[j] = baselineMap.get(latestBaseline.getItemId());
            } else {
                // was previous basis the latest regular baseline?
                if (entry.getHistoricBasisId() == null && entry.getLastComparedHistoricBasisIndex() == currentBasisIndex) {
                    if (entry.getHistoricBasisIndex() == currentBasisIndex) {
                        result[j] = baselineMap.get(latestBaseline.getItemId());
                    } else {
                        IBaselineHandle handle = indexToHistoricBases.get(entry.getHistoricBasisIndex());
                        result[j] = baselineMap.get(handle.getItemId());
                    }
                } else {
                    // compare the folder against the baseline of the last comparison
                    UUID baselineId = null;
                    if (entry.getHistoricBasisId() != null) {
                        baselineId = entry.getHistoricBasisId();
                    } else {
                        baselineId = indexToHistoricBases.get(entry.getLastComparedHistoricBasisIndex()).getItemId();
                    }
                    Baseline lastComparedBaseline = baselineMap.get(baselineId);

                    // Compares the folder content against the baseline of the last comparison.
                    boolean changed = FoldersBaselineMapUtility.hasFolderChanged(rtc, this, workspace, component, currentComponentEntry, lastComparedBaseline, entry.getFolder(), monitor);

                    // A changed folder makes the current basis the answer, and both stored indexes
                    // move to the current basis so the next call skips the compare.
                    if (changed) {
                        // if it has changed the basis is the current one
                        result[j] = baselineMap.get(currentComponentEntry.getBasis().getItemId());
                        FoldersBaselineMapUtility.updateEntry(rtc, entry, currentBasisIndex, currentBasisIndex);
                    } else {
                        // Unchanged and without an explicit basis id: the historic baseline stays
                        // the answer, and only the last compared index advances to the current
                        // basis.
                        if (entry.getHistoricBasisId() == null) {
                            // only if we have to associate the proper baseline with the historic index
                            baselineId = indexToHistoricBases.get(entry.getHistoricBasisIndex()).getItemId();
                            result[j] = baselineMap.get(baselineId);
                            FoldersBaselineMapUtility.updateEntry(rtc, entry, entry.getHistoricBasisIndex(), currentBasisIndex);
                        } else {
                            // the baseline is still correct the one of the previous comparison
                            result[j] = lastComparedBaseline;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void initializeMostRecentBaselinesAffecting(IWorkspaceHandle target, IComponentHandle component,
                                                       IBaselineHandle[] baselines, IFolderHandle[] folders,
                                                       IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Read access to the workspace and component is checked before any folder entries are
        // initialized.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(target, component);

        FoldersBaselineMapUtility.initialize(rtc, this, rtc.fetchLatest(target), component, baselines, folders);
    }

}
