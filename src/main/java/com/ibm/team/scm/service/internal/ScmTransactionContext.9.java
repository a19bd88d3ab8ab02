package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LockTimeoutException;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;

/**
 * Transaction context for the SCM service.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {

    private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
    /**
     * Note: Contains both history graph node hashes and component IDs that map to cached configurations.
     */
    private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig =
            new HashMap<String, ConfigurationHandle>();

    /**
     * Keyed by item type and then by item id.
     */
    private final Map<IItemType, Map<UUID, IItem>> pastStatesProducedInTransaction;
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
    private final IItemType configurationType;
    private final Map<UUID, TimeCheck> timesToCheck;
    private final IAbstractScmService serviceCalled;

    private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();

    /**
     * Collect locks to release and return them in a form of
     * List(WorkspaceLocks).
     */
    private final Map<UUID /* workspace Id */, Map<UUID /* component Id */, Map<UUID /* versionable item Id */, IVersionableHandle>>> locksToReleaseInTxn =
            new HashMap<UUID, Map<UUID, Map<UUID, IVersionableHandle>>>();

    private final Map<UUID, ComponentEntry> remoteEntries =
            new HashMap<UUID, ComponentEntry>();

    private final Map<String, HistoryGraphNode> remoteGraphNodes =
            new HashMap<String, HistoryGraphNode>();

    private final Map<UUID, Workspace> remoteWorkspaces =
            new HashMap<UUID, Workspace>();

    private final Map<UUID, ChangeSet> remoteChangeSets =
            new HashMap<UUID, ChangeSet>();

    private final Map<UUID, BaselineSet> remoteBaselineSets =
            new HashMap<UUID, BaselineSet>();

    /**
     * Returns a live view of the nodes created in this transaction, not a copy.
     */
    public Collection<HistoryGraphNode> getNewHistoryGraphNodes() {
        return this.newGraphNodes.values();
    }

    public Map<UUID, ? extends IItemHandle> getNonCurrentStatesInTransaction(
            IItemType type) {
        Map<UUID, IItem> map = pastStatesProducedInTransaction.get(type);
        if (map == null) {
            return Collections.emptyMap();
        } else {
            return map;
        }
    }

    public Map<UUID, ? extends IItemHandle> getItemsModifiedInContext(
            IItemType type) {
        // For configurations, the result also includes every proxy that is new or has changes.
        // Each such proxy is added as a handle built from its id with no state. The map also holds
        // items recorded in itemsModifiedInContext.
        if (type == configurationType) {
            Map<UUID, IItemHandle> result =
                    new HashMap<UUID, IItemHandle>((int) (this.configurationProxies.size() / 0.75));
            Map<UUID, IItem> modified = this.itemsModifiedInContext.get(type);
            if (modified != null) {
                result.putAll(modified);
            }
            for (IConfigurationProxy cp : this.configurationProxies.values()) {
                if (cp.hasChanges() || cp.isNew()) {
                    result.put(
                            cp.getConfiguration().getItemId(),
                            type.createItemHandle(
                                    cp.getConfiguration().getItemId(), null));
                }
            }
            return result;
        } else {
            Map<UUID, IItem> modified = this.itemsModifiedInContext.get(type);
            if (modified == null) {
                return Collections.emptyMap();
            } else {
                // The caller gets a read-only view. Empty or unknown types give an empty map.
                return Collections.unmodifiableMap(modified);
            }
        }
    }

    @Override
    public Timestamp getTransactionTime() {
        return super.getTransactionTime();
    }

    private boolean isModifiedInContext(IItemHandle h) {
        return lookupModifiedItem(h) != null || isDeleted(h);
    }

    public void addWorkspaceTimeDependency(IWorkspace ws) {
        // Time dependencies are refused for workspaces added by addRemoteLiveDataToContext.
        if (this.remoteWorkspaces.containsKey(ws.getItemId())) {
            throw new IllegalArgumentException(
                    "Cannot add time dependency upon remote workspace");//$NON-NLS-1$
        }
        long time = ((Workspace) ws).getTime();
        // timesToCheck keeps one TimeCheck per item id. A later dependency on the same item
        // updates that entry instead of adding another.
        TimeCheck tc = this.timesToCheck.get(ws.getItemId());
        if (tc == null) {
            tc =
                    new TimeCheck(TimeCheck.Type.WORKSPACE, ws, time,
                            this.getLog());
            this.timesToCheck.put(ws.getItemId(), tc);
        } else if (!isModifiedInContext(ws)) {
            // Don't update the time check if the workspace is modified
            // within the same transaction.
            tc.updateType(TimeCheck.Type.WORKSPACE, time);
        }
    }

    public void addChangeHistoryTimeDependency(ComponentEntry ce) {
        if (this.remoteEntries.containsKey(ce.getItemId())) {
            throw new IllegalArgumentException(
                    "Cannot add time dependency upon remote component entries");//$NON-NLS-1$
        }
        long time = ce.getChangeHistoryState();
        TimeCheck tc = this.timesToCheck.get(ce.getItemId());
        if (tc == null) {
            tc =
                    new TimeCheck(TimeCheck.Type.CHANGE_HISTORY, ce, time,
                            this.getLog());
            this.timesToCheck.put(ce.getItemId(), tc);
        } else if (!isModifiedInContext(ce)) {
            // Don't update the time check if the component entry is modified
            // within the same transaction.
            tc.updateType(TimeCheck.Type.CHANGE_HISTORY, time);
        }
    }

    public void addConfigurationTimeDependency(ComponentEntry ce) {
        if (this.remoteEntries.containsKey(ce.getItemId())) {
            throw new IllegalArgumentException(
                    "Cannot add time dependency upon remote component entries");//$NON-NLS-1$
        }
        long time = ce.getConfigurationState();
        TimeCheck tc = this.timesToCheck.get(ce.getItemId());
        if (tc == null) {
            tc =
                    new TimeCheck(TimeCheck.Type.CONFIGURATION, ce, time,
                            this.getLog());
            this.timesToCheck.put(ce.getItemId(), tc);
        } else if (!isModifiedInContext(ce)) {
            // Don't update the time check if the component entry is modified
            // within the same transaction.
            tc.updateType(TimeCheck.Type.CONFIGURATION, time);
        }
    }

    /**
     * Returns false as soon as any time-checked item is gone or no longer passes its TimeCheck.
     * Items modified or deleted in this context are not fetched, since their stored state is
     * expected to differ.
     */
    public boolean validateTimes() throws TeamRepositoryException {
        // Fetch in sublists
        List<IItemHandle> toFetch = new ArrayList<IItemHandle>(timesToCheck.size());
        for (TimeCheck c : this.timesToCheck.values()) {
            if (!isModifiedInContext(c.handle)) {
                toFetch.add(c.handle);
            }
        }

        // Fetches in batches of at most 2048 handles. For example, 5000 handles take three calls:
        // 2048, 2048 and 904.
        for (int i = 0; i < toFetch.size(); i += 2048) {
            List<IItemHandle> subList =
                    toFetch.subList(i, Math.min(toFetch.size(), i + 2048));
            for (IItem it : repositoryItemService().fetchItems(subList.toArray(new IItemHandle[subList.size()]),
                    IRepositoryItemService.COMPLETE)) {
                // A null result means the item no longer exists, so the dependency cannot hold.
                if (it == null) {
                    return false;
                }
                // Every fetched id came from timesToCheck, so the lookup finds a TimeCheck.
                TimeCheck c = timesToCheck.get(it.getItemId());

                if (!c.check(it)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void clearTimes() {
        for (TimeCheck c : this.timesToCheck.values()) {
            // Each checked item is evicted from the cache before the checks are dropped, so later
            // reads fetch current state.
            removeFromCache(c.handle);
        }
        this.timesToCheck.clear();
    }

    public ContributorSCMRecordHandle getContributorSCMRecordForAuthenticatedContributor() {
        try {
            // A failure to resolve the logged-in contributor is logged and rethrown as
            // IllegalStateException.
            UUID loggedInContributorId = getLoggedInContributor().getItemId();
            return getContributorRecord(loggedInContributorId);
        } catch (TeamRepositoryException tre) {
            IllegalStateException ise = new IllegalStateException(tre);
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

    }

    private ContributorSCMRecordHandle getContributorRecord(
            UUID loggedInContributorId) throws IllegalStateException {
        try {
            Map<UUID, ? extends IItemHandle> pending =
                    getModifiedItems(ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getContributorSCMRecord()));

            // Records created or changed in this transaction are not visible to the cache, so they
            // are checked first. Null values in the pending map are skipped.
            for (IItemHandle i : pending.values()) {
                if (i != null) {
                    ContributorSCMRecord csr = (ContributorSCMRecord) i;
                    if (csr.getContributor().getItemId().equals(
                            loggedInContributorId)) {
                        return csr;
                    }
                }
            }
            IComponentMetadataProviderManagerService cmpms =
                    service(IComponentMetadataProviderManagerService.class);
            ScmVerticalMetadataProvider2 scmProvider =
                    (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
            ITransactionalCache<UUID, UUID, CacheQueryContext> cache =
                    scmProvider.getContributorToContributorSCMRecordCache();

            Future<UUID> f;

            // The cache may hand back a future that is later cancelled. A CancellationException
            // only means that attempt was dropped, so the lookup is repeated with a new future.
            // Every other outcome leaves the loop by a return or a throw.
            while (true) {
                f =
                        cache.get(loggedInContributorId, new CacheQueryContext(
                                service(IServerQueryService.class),
                                service(ITransactionService.class)),
                                service(IInternalTransactionService.class).getCurrentTransactionStatus());

                UUID csrId;
                try {
                    csrId = f.get();
                } catch (CancellationException e) {
                    continue;
                } catch (ExecutionException e) {
                    // Unwraps the failure from the future so callers see the original exception.
                    // TeamRepositoryException, RuntimeException and Error are rethrown unchanged.
                    // Any other checked cause is wrapped in UndeclaredThrowableException, because
                    // this method declares only TeamRepositoryException.
                    Throwable cause = e.getCause();
                    try {
                        throw cause;
                    } catch (TeamRepositoryException ex) {
                        throw ex;
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Error ex) {
                        throw ex;
                    } catch (Throwable ex) {
                        throw new UndeclaredThrowableException(ex);
                    }
                } catch (InterruptedException e) {
                    throw new InternalRepositoryException(e);
                }

                if (csrId == null) {
                    return null;
                }

                // Reaching here means the loop above found no non-null pending record for this
                // contributor. A cached id that is still a key in the pending map is therefore not
                // handed out.
                if (pending.containsKey(csrId)) {
                    // Record is pending in this transaction; don't return it.
                    return null;
                }

                ContributorSCMRecordHandle csr =
                        ScmFactory.eINSTANCE.createContributorSCMRecordHandle();
                csr.setItemId(csrId);

                return csr;
            }

        } catch (TeamRepositoryException tre) {
            IllegalStateException ise = new IllegalStateException(tre);
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
    }

    public List<StateSelection> retrieveStateSelectionsByVersionableName(
            ConfigurationHandle configHandle, String normalized)
            throws TeamRepositoryException {
        // Results are keyed by item id, so an item is listed once however many matches are
        // reported for it.
        Map<UUID, StateSelection> results = new HashMap<UUID, StateSelection>();
        IConfigurationProxy cp = lookupConfigurationProxy(configHandle);
        cp.getStateSelectionsForItemsWhichMatchName(normalized, results,
                this.getScmMediator());
        return new ArrayList<StateSelection>(results.values());
    }

    public Map<UUID, StateSelection> retrieveStateSelectionsForLockedItems(
            ConfigurationHandle configHandle) throws TeamRepositoryException {
        Map<UUID, StateSelection> results = new HashMap<UUID, StateSelection>();
        IConfigurationProxy cp = lookupConfigurationProxy(configHandle);
        cp.getStateSelectionsForLockedItems(this.getScmMediator(), results);
        return results;
    }

    private static LockTimeoutException createLockTimeoutException(Throwable cause) {
        return new LockTimeoutException(
                Messages.getString("ScmTransactionContext.0"), cause); //$NON-NLS-1$
    }

    public Log getLog() {
        return this.serviceCalled.getLog();
    }

    public void addRemoteLiveDataToContext(LiveDataCollection collection) {
        // Copies remote workspaces, component entries, active change sets, baseline sets and graph
        // nodes into this context, keyed by id or hash. Entries with the same key replace earlier
        // ones.
        for (LiveWorkspaceData data : collection.getWorkspaceData()) {
            Workspace w = (Workspace) data.getWorkspace();
            remoteWorkspaces.put(w.getItemId(), w);

            for (LiveEraWrapper live : data.getLiveEras()) {
                ComponentEntry ce = live.getEntry();
                remoteEntries.put(ce.getItemId(), ce);
                // After copying, the entry, era and workspace are unset on the DTOs. The passed
                // collection no longer holds them once this returns.
                live.unsetEntry();
                live.unsetEra();
            }

            data.unsetWorkspace();
        }

        for (IChangeSet cs : collection.getActiveChangeSets()) {
            remoteChangeSets.put(cs.getItemId(), (ChangeSet) cs);
        }

        for (IBaselineSet bs : collection.getBaselineSets()) {
            remoteBaselineSets.put(bs.getItemId(), (BaselineSet) bs);
        }

        for (HistoryGraphNodeDTO dto : collection.getActiveHistoryGraphNodes()) {
            remoteGraphNodes.put(dto.getHashIdentifier(),
                    ReplicationUtil.createHistoryGraphNode(dto));
        }
    }

    public Map<UUID, ComponentEntry> getRemoteEntries() {
        return Collections.unmodifiableMap(this.remoteEntries);
    }

    public void addLocksToRelease(UUID streamId, UUID componentId,
            Map<UUID, IVersionableHandle> locksToRelease) {
        // Null or empty input is ignored, so no empty per-stream or per-component maps are
        // created.
        if ((locksToRelease == null) || locksToRelease.isEmpty()) {
            return;
        }
        Map<UUID, Map<UUID, IVersionableHandle>> byStream =
                locksToReleaseInTxn.get(streamId);
        if (byStream == null) {
            byStream = new HashMap<UUID, Map<UUID, IVersionableHandle>>();
            locksToReleaseInTxn.put(streamId, byStream);
        }
        Map<UUID, IVersionableHandle> byComponent = byStream.get(componentId);

        if (byComponent == null) {
            byComponent = new HashMap<UUID, IVersionableHandle>();
            byStream.put(componentId, byComponent);
        }
        // Locks are keyed by versionable item id. A later handle for the same item replaces the
        // earlier one.
        byComponent.putAll(locksToRelease);
    }

    protected String getLinkHistoryGraphNode(CrossComponentLink link)
            throws TeamRepositoryException {
        return getLinkHistoryGraphNode(link, false);
    }

    private String getLinkHistoryGraphNode(CrossComponentLink link,
            boolean update4xLinks) throws TeamRepositoryException {
        String historyGraphNode = link.getHistoryGraphNode();
        // The value "0" is treated the same as no node recorded.
        if ((historyGraphNode != null) && !historyGraphNode.equals("0")) {
            return historyGraphNode;
        }

        // Fall back to the hash recorded for migrated data
        String migratedHash =
                getScmMediator().getMigratedHistoryHash(link.getEra().getItemId());
        // The link is only rewritten when update4xLinks is true. The protected overload passes
        // false, so it never changes the link. The return value may be null when no migrated hash
        // exists.
        if ((migratedHash != null) && update4xLinks) {
            link.setHistoryGraphNode(migratedHash);
        }
        return migratedHash;
    }

    public boolean resolveCrossComponentLinkInNewTransaction(
            final ChangeSet cs) throws TeamRepositoryException {
        if (cs.getXComponentLink() == null) {
            return false;
        }
        String hash =
                cs.getXComponentLink()
                        .getHistoryGraphNode();
        // A link that already holds a full hash needs nothing, and false is returned.
        if (hash != null && HistoryGraphUtil.checkFullHash(hash)) {
            return false;
        }
        final String newHash =
                getLinkHistoryGraphNode(cs.getXComponentLink());
        if (newHash != null && HistoryGraphUtil.checkFullHash(newHash)) {
            // The update runs in its own transaction on a freshly fetched working copy of the
            // change set. The current transaction's copy is not edited.
            IInternalTransactionService txnSvc =
                    service(IInternalTransactionService.class);
            IChangeSetHandle handle =
                    (IChangeSetHandle) txnSvc.runInNewTransaction(false,
                            new ITransactionRunnable<IChangeSetHandle>() {
                                @Override
                                public IChangeSetHandle run()
                                        throws TeamRepositoryException {
                                    IRepositoryItemService itemService =
                                            repositoryItemService();
                                    ChangeSet current =
                                            (ChangeSet) itemService.fetchItem(
                                                    cs, null);
                                    ChangeSet newChangeSet =
                                            (ChangeSet) current.getWorkingCopy();
                                    newChangeSet.getXComponentLink().setHistoryGraphNode(
                                            newHash);
                                    return (IChangeSetHandle) itemService.saveItemInTxn(newChangeSet);
                                }
                            });
            // The change set saved in the other transaction is evicted here, so this context does
            // not keep serving the old state.
            removeFromCache(handle);
            return true;
        }
        return false;
    }

    public List<WorkspaceLocks> getLocksToRelease() {
        List<WorkspaceLocks> result = new ArrayList<WorkspaceLocks>();

        for (Map.Entry<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> e : locksToReleaseInTxn.entrySet()) {
            WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
            // Builds one WorkspaceLocks per stream and one ComponentLocks per component. The
            // workspace and component handles carry no state id.
            wl.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(e.getKey(), null));

            for (Map.Entry<UUID, Map<UUID, IVersionableHandle>> e2 : e.getValue().entrySet()) {
                ComponentLocks cl = ScmDtoFactory.eINSTANCE.createComponentLocks();
                cl.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(e2.getKey(), null));
                wl.getComponentLocks().add(cl);

                ContributorLocks contLocks =
                        ScmDtoFactory.eINSTANCE.createContributorLocks();
                // All collected locks are attributed to the logged-in contributor.
                contLocks.setContributor(getLoggedInContributorHandle());
                cl.getContributorLocks().add(contLocks);

                contLocks.getVersionables().addAll(e2.getValue().values());
            }

            result.add(wl);
        }

        return result;
    }

    public LatestStateForAllItemsInResult retrieveLatestStateForAllItemsIn(
            String hgnHash, boolean includeDeleted)
            throws TeamRepositoryException {
        Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
        String currentHash = hgnHash;
        UUID configurationId = null;
        // Walks from hgnHash back through ancestors. Nodes created in this transaction are read
        // first, and the first state seen for an item is kept, so newer states win over older
        // ones. The walk ends at the first node not created here, which the mediator resolves
        // together with all of its history. It also ends at a node that maps to a cached
        // configuration. A null starting hash gives an empty result.
        search: while (currentHash != null) {
            HistoryGraphNode historyGraphNode = this.newGraphNodes.get(currentHash);
            if (historyGraphNode == null) {
                LatestStateForAllItemsInResult latestStateForAllItemsInResult =
                        getScmMediator().retrieveLatestStateForAllItemsIn(
                                currentHash, includeDeleted);
                for (IVersionableHandle v : latestStateForAllItemsInResult.getHandles()) {
                    // States from the mediator only fill items not already set by newer nodes in
                    // this transaction.
                    if (!result.containsKey(v.getItemId())) {
                        result.put(v.getItemId(), v);
                    }
                }
                configurationId =
                        latestStateForAllItemsInResult.getConfigurationId();
                break search;
            }

            ConfigurationHandle configurationHandle =
                    this.historyGraphNodeHashesOrComponentIdsToCachedConfig.get(currentHash);
            // Once a cached configuration is reached, only the states gathered so far are
            // returned, together with that configuration's id.
            if (configurationHandle != null) {
                configurationId = configurationHandle.getItemId();
                break search;
            }
            ChangeSet changeSet =
                    fetchLatest(historyGraphNode.getChangeSetHandle());
            calculateLatestStates(changeSet, result);
            currentHash = historyGraphNode.getAncestorHash();
        }
        // Remove all deleted items from result
        if (!includeDeleted && (configurationId == null)) {
            Iterator<IVersionableHandle> it = result.values().iterator();
            while (it.hasNext()) {
                if (it.next().getStateId() == null) {
                    it.remove();
                }
            }
        }
        return new LatestStateForAllItemsInResult(result.values().toArray(
                new IVersionableHandle[result.size()]), configurationId);
    }

    public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItemsIterator(
            String hgnHash, IVersionableHandle[] itemHandles,
            boolean followLinks) throws TeamRepositoryException {
        return new RecentGraphNodesAffectingIterator(this, hgnHash,
                itemHandles, followLinks);
    }

}
