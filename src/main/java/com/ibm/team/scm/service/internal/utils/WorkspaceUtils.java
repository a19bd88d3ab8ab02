/*
 * Resolves the component entries of workspaces and streams and adds, drops and replaces components
 * inside an ScmTransactionContext. An entry lookup checks three sources in order. It first uses
 * entries that the context already holds, either as remote entries or as items modified in the
 * current transaction. It then uses the workspace-to-entry-ids and (workspace, component)-to-entry
 * caches, and finally batched cache queries whose futures are drained until each request settles.
 * The add, drop and replace operations use those lookups, take working copies, rewrite entries,
 * configurations and flows, and fill an UpdateReport with before/after state summaries and a
 * component delta. Refresh compares each entry's state counters with a client's summary, and
 * deleteWorkspace removes entries, configurations and ports before the workspace.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.ConflictsProhibitOperationException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.ItemLockedInStreamException;
import com.ibm.team.scm.common.dto.IComponentDeltaReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ComponentsInWorkspace;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.service.internal.DeltaHelper;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmAtomicityException;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.process.LazyReplacementComparisonSource;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;

/**
 * Static helpers with no instance state. The static fields hold exception factories, the component
 * entry item type and the NONE marker map. Every method takes its transaction context or services
 * as arguments, so a caller must already run inside the transaction whose view it wants.
 */
public class WorkspaceUtils {

    /**
     * Callback for forEachWorkspaceComponentEntry. Returning false stops the walk after the
     * current entry. The Component argument is null unless the walk was started with
     * fetchComponent set.
     */
    public static interface IVisitComponentEntry {
        public boolean visit(ComponentEntry wce, Component c) throws TeamRepositoryException;
    }

    /**
     * Pairs a workspace handle with the component entry handles found for it.
     * findComponentEntriesForWorkspaces returns one of these per workspace, in no fixed order, so
     * callers match results through ws rather than by position. The constructor keeps the given
     * collection as it is.
     */
    public static class WorkspaceComponentEntries {
        public final Collection<ComponentEntryHandle> ce;
        public final IWorkspaceHandle ws;

        public WorkspaceComponentEntries(Collection<ComponentEntryHandle> ce, IWorkspaceHandle ws) {
            this.ce = ce;
            this.ws = ws;
        }
    }

    /**
     * Single-workspace form. It does not filter by read access. next() always finds an element
     * because the batched method adds an empty result for a workspace that has no entries at all.
     */
    public static Collection<ComponentEntryHandle> findComponentEntriesForWorkspace(IWorkspaceHandle ws,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        return findComponentEntriesForWorkspaces(Collections.singleton(ws), false, rtc).iterator().next().ce;
    }

    /**
     * Same as the form above, but with the visibleOnly choice passed through. When visibleOnly is
     * true, entries whose component the caller cannot read are left out.
     */
    public static Collection<ComponentEntryHandle> findComponentEntriesForWorkspace(IWorkspaceHandle ws,
            boolean visibleOnly, ScmTransactionContext rtc) throws TeamRepositoryException {
        return findComponentEntriesForWorkspaces(Collections.singleton(ws), visibleOnly, rtc).iterator().next().ce;
    }

    /**
     * Item type for component entries. It is used to ask the context for the entries saved or
     * deleted in the current transaction.
     */
    private static final IItemType cmpEntryType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());

    /**
     * Wraps the message in a TeamRepositoryException whose cause is an
     * UnsupportedOperationException. It is used when a component that carries conflicts would be
     * added to a stream or replaced in one.
     */
    private static final IExceptionFactory UNSUPPORTED = new IExceptionFactory.AbstractExceptionFactory(){

        @Override
        public TeamRepositoryException createException(String message) {
            return new TeamRepositoryException(new UnsupportedOperationException(message));
        }};

    /**
     * Convenience overload that keeps unreadable components (visibleOnly false).
     */
    public static Collection<WorkspaceComponentEntries> findComponentEntriesForWorkspaces(
            Collection<? extends IWorkspaceHandle> ws, ScmTransactionContext rtc) throws TeamRepositoryException {
        return findComponentEntriesForWorkspaces(ws, false, rtc);
    }

    /**
     * Each workspace is answered by the first source that has anything for it. A workspace with
     * any remote entry in the context is answered by those remote entries alone. Otherwise its
     * entries modified in this transaction are taken, and then the cached or queried entry ids are
     * added. An id that is a key among the modified items is not added again, because its new
     * state was already added, or its value was null. Results are handles, and some are full
     * ComponentEntry items.
     */
    public static Collection<WorkspaceComponentEntries> findComponentEntriesForWorkspaces(
            Collection<? extends IWorkspaceHandle> ws, boolean visibleOnly, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The capacity size*4/3 lets each map hold one entry per workspace without rehashing under
        // the default 0.75 load factor. For example, 3 workspaces give capacity 4, whose threshold
        // is 3.
        HashMap<UUID, IWorkspaceHandle> wsHandles = new HashMap<UUID, IWorkspaceHandle>(ws.size() * 4 / 3);
        HashMap<UUID, ArrayList<ComponentEntryHandle>> result = new HashMap<UUID, ArrayList<ComponentEntryHandle>>(ws
                .size() * 4 / 3);
        Set<UUID> wsIds = new HashSet<UUID>(ws.size() * 4 / 3);
        for (IWorkspaceHandle wsh : ws) {
            UUID id = wsh.getItemId();
            wsIds.add(id);
            wsHandles.put(id, wsh);
        }
        // The remote entries are matched to requested workspaces by item id only. An entry of
        // another workspace is ignored.
        Map<UUID, ComponentEntry> remoteWorkspaceEntries = rtc.getRemoteEntries();
        for (ComponentEntry ce : remoteWorkspaceEntries.values()) {
            if (wsIds.contains(ce.getWorkspace().getItemId())) {
                ArrayList<ComponentEntryHandle> cehs = result.get(ce.getWorkspace().getItemId());
                if (cehs == null) {
                    cehs = new ArrayList<ComponentEntryHandle>();
                    result.put(ce.getWorkspace().getItemId(), cehs);
                }
                cehs.add(ce);
            }
        }
        // Workspaces already answered by remote entries leave wsIds here. The modified-item pass
        // (184) and the cache query (203) therefore skip them, and their lists hold remote entries
        // only.
        wsIds.removeAll(result.keySet());
        // This map holds every component entry the transaction has touched, for any workspace. Its
        // keys filter the cached ids at 213 even when the value is null.
        Map<UUID, ? extends IItemHandle> modified = rtc.getModifiedItems(cmpEntryType);
        for (Object o : modified.values()) {
            // A null value gives no workspace to match, so it adds nothing here. Its key still
            // keeps the same id from being added by the cache pass.
            if (o == null) {
                continue;
            }
            ComponentEntry ce = (ComponentEntry) o;
            if (wsIds.contains(ce.getWorkspace().getItemId())) {
                ArrayList<ComponentEntryHandle> cehs = result.get(ce.getWorkspace().getItemId());
                if (cehs == null) {
                    cehs = new ArrayList<ComponentEntryHandle>();
                    result.put(ce.getWorkspace().getItemId(), cehs);
                }
                cehs.add(ce);
            }
        }
        ScmFactory factory = ScmFactory.eINSTANCE;
        // The provider is found by the package name string. The cast requires the provider
        // registered for "com.ibm.team.scm" to be a ScmVerticalMetadataProvider2.
        ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) rtc.service(
                IComponentMetadataProviderManagerService.class).getProviderForPackage("com.ibm.team.scm");
        ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache = scmProvider
                .getWorkspaceToComponentEntriesCache();
        IServerQueryService qSvc = rtc.service(IServerQueryService.class);
        ITransactionService txnSvc = rtc.service(ITransactionService.class);
        ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class)
                .getCurrentTransactionStatus();

        // Repeats until every remaining workspace has a settled future. The cache returns one
        // future per workspace, and they are walked in step with wsIds' iterator, so this relies
        // on the futures coming back in wsIds iteration order. For example, with wsIds {A, B}, A's
        // future cancelled and B's completed, B is removed and the loop runs again for {A} alone.
        while (!wsIds.isEmpty()) {
            List<Future<TransactionalCollection<UUID>>> cmps = workspaceToComponentEntriesCache.get(wsIds,
                    new CacheQueryContext(qSvc, txnSvc), txnStatus);
            // A fresh iterator is taken each round. Workspaces removed in earlier rounds are no
            // longer visited, so it stays aligned with the new list of futures.
            Iterator<UUID> it = wsIds.iterator();
            for (Future<TransactionalCollection<UUID>> f : cmps) {
                UUID wsId = it.next();
                try {
                    TransactionalCollection<UUID> c = f.get();
                    it.remove();
                    for (UUID ceId : c.elements()) {
                        // An id in the modified map was already handled in the pass above. A
                        // changed entry was added from its new state, and a null value contributes
                        // nothing. Skipping the id keeps a workspace from listing the same entry
                        // twice.
                        if (!modified.containsKey(ceId)) {
                            ArrayList<ComponentEntryHandle> cehs = result.get(wsId);
                            if (cehs == null) {
                                cehs = new ArrayList<ComponentEntryHandle>();
                                result.put(wsId, cehs);
                            }
                            // Only bare handles carrying the item id are built here. Fetching the
                            // entry data is left to the caller, for example through FetchUtil or
                            // rtc.fetchLatest.
                            ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                            ceh.setItemId(ceId);
                            cehs.add(ceh);
                        }
                    }
                } catch (CancellationException e) {
                    // The workspace stays in wsIds because it.remove() ran only after get()
                    // succeeded. The outer while loop therefore queries it again.
                    continue;
                } catch (InterruptedException e) {
                    // Interruption is surfaced as a TeamRepositoryException, so the method keeps
                    // its single declared checked exception.
                    throw new TeamRepositoryException(e);
                } catch (ExecutionException e) {
                    // The cause is rethrown as itself when it is a TeamRepositoryException,
                    // RuntimeException or Error, so callers see the original failure rather than
                    // the ExecutionException wrapper. Any other checked cause cannot be declared
                    // here and is wrapped in UndeclaredThrowableException.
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
                }
            }
        }
        // Built from the result map, so only workspaces that got at least one entry are present at
        // this point. The empty ones are appended below.
        ArrayList<WorkspaceComponentEntries> finalResult = new ArrayList<WorkspaceComponentEntries>(result.size());
        for (Map.Entry<UUID, ArrayList<ComponentEntryHandle>> e : result.entrySet()) {
            UUID wsId = e.getKey();
            IWorkspaceHandle wh = wsHandles.get(wsId);
            // Entries are fetched, then their components, and the read validator answers one
            // boolean per component. Index i of accessible is mapped back to the i-th handle of
            // the list, so this relies on both fetches returning lists in input order and of the
            // same length. A new validator is obtained for each workspace.
            if (visibleOnly) {
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                List<ComponentEntry> componentEntries = FetchUtil.fetchAllLatest(e.getValue(), rtc, true);
                List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(componentEntries.size());
                for (int i = 0; i < componentEntries.size(); i++) {
                    componentHandles.add(componentEntries.get(i).getComponent());
                }
                List<Component> components = FetchUtil.fetchAllLatest(componentHandles, rtc, true);
                // The validator gets the components as an array. A false at position i drops the
                // entry handle at the same position from the filtered list.
                boolean[] accessible = validator.validateManagedItems(components
                        .toArray(new IManagedItem[components.size()]));
                List<ComponentEntryHandle> accessibleResults = new ArrayList<ComponentEntryHandle>(accessible.length);
                for (int i = 0; i < accessible.length; i++) {
                    if (accessible[i]) {
                        accessibleResults.add(e.getValue().get(i));
                    }
                }
                finalResult.add(new WorkspaceComponentEntries(accessibleResults, wh));
            } else {
                finalResult.add(new WorkspaceComponentEntries(e.getValue(), wh));
            }
        }

        // A workspace without entries from any source is missing from result. It gets an element
        // with an empty list, so callers asking for one workspace always find one element.
        if (finalResult.size() != ws.size()) {
            for (IWorkspaceHandle wh : ws) {
                if (!result.containsKey(wh.getItemId())) {
                    finalResult.add(new WorkspaceComponentEntries(Collections.<ComponentEntryHandle> emptyList(), wh));
                }
            }
            return finalResult;
        }
        return finalResult;
    }

    /**
     * Returns only the component handles of one workspace. The entries are fetched and then
     * discarded.
     */
    public static Collection<IComponentHandle> findComponentsInWorkspace(IWorkspaceHandle ws,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        return findComponentsInWorkspaces(Collections.singleton(ws), rtc).iterator().next().getComponents();
    }

    /**
     * Finds the entry handles for every workspace and fetches them in batches of at most 2048.
     * Components are then grouped by the workspace each fetched entry names. For example, 5000
     * handles are fetched as 2048, 2048 and 904. A workspace that got no components receives an
     * empty ComponentsInWorkspace at the end.
     */
    private static Collection<ComponentsInWorkspace> findComponentsInWorkspaces(
            Collection<? extends IWorkspaceHandle> ws, ScmTransactionContext rtc) throws TeamRepositoryException {
        Collection<WorkspaceComponentEntries> wce = findComponentEntriesForWorkspaces(ws, rtc);
        ArrayList<ComponentEntryHandle> toFetch = new ArrayList<ComponentEntryHandle>();
        for (WorkspaceComponentEntries w : wce) {
            toFetch.addAll(w.ce);
        }
        Map<UUID, ComponentsInWorkspace> result = new HashMap<UUID, ComponentsInWorkspace>(ws.size() * 4 / 3);
        ScmDtoFactory factory = ScmDtoFactory.eINSTANCE;
        int left = toFetch.size();
        int start = 0;
        while (left != 0) {
            // The batch size caps how many handles go to a single fetchLatest call. start and left
            // advance together, so each handle is fetched exactly once.
            int size = Math.min(2048, left);
            List<ComponentEntry> fetched = rtc.fetchLatest(toFetch.subList(start, start + size));
            left = left - size;
            start += size;
            for (ComponentEntry e : fetched) {
                ComponentsInWorkspace ciw = result.get(e.getWorkspace().getItemId());
                if (ciw == null) {
                    ciw = factory.createComponentsInWorkspace();
                    ciw.setWorkspace(e.getWorkspace());
                    result.put(e.getWorkspace().getItemId(), ciw);
                }
                ciw.getComponents().add(e.getComponent());
            }
        }
        // This fills in workspaces with no fetched entry, so the returned collection covers each
        // requested workspace id.
        if (result.size() != ws.size()) {
            for (IWorkspaceHandle wh : ws) {
                if (!result.containsKey(wh.getItemId())) {
                    ComponentsInWorkspace ciw = factory.createComponentsInWorkspace();
                    ciw.setWorkspace(wh);
                    result.put(wh.getItemId(), ciw);
                }
            }
        }
        return result.values();
    }

    /**
     * Returns null when the component has no entry in the workspace. When several entries are
     * returned, only the first is used. The entry comes from the context-based lookup, so pending
     * changes in the transaction take precedence over cached data.
     */
    public static ComponentEntry findComponentEntryForComponentInWorkspace(IWorkspaceHandle ws, IComponentHandle c,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        Collection<ComponentEntry> entries = findComponentEntriesForComponentsInWorkspace(ws, Collections.singleton(c),
                rtc);
        if (entries.isEmpty()) {
            return null;
        }
        return entries.iterator().next();
    }

    /**
     * Answers from caches only and never queries the store. The (workspace, component) cache is
     * tried first. On a miss the workspace's cached entry id list is scanned, reading each entry
     * only if the mediator already holds it. Null is returned when the list is not cached or no
     * cached entry matches, and the caller then falls back to a query. Both loops restart when a
     * future is cancelled.
     */
    static UUID lookupComponentEntryHandle(
            final UUID wsId,
            final UUID cmpId,
            ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache,
            ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache,
            ITransactionStatus txnStatus, RdbRepositoryDataMediator rdbMediator) throws TeamRepositoryException {

        // The outer loop repeats only when the pair cache's future was cancelled. Every other path
        // returns or throws.
        for (;;) {
            IFutureValue<UUID> cachedId = workspaceComponentToComponentEntryCache.getIfPresent(new WorkspaceComponentPair(wsId,
                    cmpId), txnStatus);
            if (cachedId != null) {
                // cache entry found
                try {
                    return cachedId.get();
                } catch (CancellationException e) {
                    // A cancelled value is not used. The loop re-reads the pair cache, which may
                    // now hold a settled value.
                    continue;
                } catch (InterruptedException e) {
                    throw new InternalRepositoryException(e);
                }
            }
            // The inner loop retries only the workspace list lookup after a cancellation. It does
            // not go back to the pair cache.
            for (;;) {
                IFutureValue<TransactionalCollection<UUID>> cachedEntries = workspaceToComponentEntriesCache.getIfPresent(wsId,
                        txnStatus);
                // With no cached list there is nothing to scan. Returning null sends the caller to
                // the batched query.
                if (cachedEntries == null) {
                    return null;
                }
                try {
                    UUID result = null;
                    TransactionalCollection<UUID> entries = cachedEntries.get();
                    final ScmFactory factory = ScmFactory.eINSTANCE;
                    for (UUID ceId : entries.elements()) {
                        ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                        ceh.setItemId(ceId);
                        // An entry the mediator has not cached is skipped rather than fetched, so
                        // no store read happens. A matching entry that is not cached therefore
                        // leaves the result null, and the component goes on to the query.
                        ComponentEntry e = (ComponentEntry) rdbMediator.fetchItemIfCached(ceh);
                        if (e == null) {
                            // entry not cached; skip it
                            continue;
                        }
                        // The list is keyed by this workspace's id. An entry naming another
                        // workspace breaks that rule and stops the lookup with an
                        // IllegalStateException.
                        if (!e.getWorkspace().getItemId().equals(wsId)) {
                            throw new IllegalStateException();
                        }
                        UUID componentIdToConsider = e.getComponent().getItemId();
                        // Each cached entry scanned is recorded in the pair cache within the
                        // transaction, not just the match. The loop keeps going after a match, so
                        // later lookups for sibling components hit the pair cache directly.
                        workspaceComponentToComponentEntryCache.replaceInTxn(new WorkspaceComponentPair(wsId,
                                componentIdToConsider), e.getItemId(), txnStatus);
                        if (componentIdToConsider.equals(cmpId)) {
                            result = e.getItemId();
                        }
                    }
                    // This returns the id of the last scanned entry whose component matches, or
                    // null when none matched.
                    return result;
                } catch (CancellationException e) {
                    // Retries the workspace list lookup after its future was cancelled.
                    continue;
                } catch (InterruptedException e) {
                    throw new InternalRepositoryException(e);
                }
            }
        }
    }

    /**
     * Runs in the caller's transaction (in a read-only one of its own when none runs) and resolves
     * first through the entries saved or deleted in it, then through what the workspace/component
     * caches hold, then through the batched cache query.
     */
    public static List<ComponentEntryHandle> findComponentEntriesForComponentsInWorkspace(final IWorkspaceHandle ws,
            final Collection<? extends IComponentHandle> components, final IInternalTransactionService internalTxSvc,
            final IServerQueryService svc, final ITransactionService txnSvc,
            final IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException {

        // The runnable returns the ArrayList built below, so the raw cast to List is unchecked but
        // matches what is returned. The returned list mixes full ComponentEntry items (pending
        // saves) with bare handles (cache hits and query answers), in the order the stages found
        // them.
        return (List) internalTxSvc.runInTransaction(true, new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) cmpms
                        .getProviderForPackage("com.ibm.team.scm");
                ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache = scmProvider
                        .getWorkspaceToComponentEntriesCache();
                ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache = scmProvider
                        .getWorkspaceComponentToComponentEntryCache();
                // The transaction status is read inside the runnable, so the cache calls use the
                // transaction that runInTransaction is running.
                ITransactionStatus txnStatus = internalTxSvc.getCurrentTransactionStatus();
                ScmFactory factory = ScmFactory.eINSTANCE;
                UUID wsId = ws.getItemId();
                // The capacity is the number of requested components. A component without an entry
                // contributes nothing, so the list can be shorter than the input.
                List<ComponentEntryHandle> result = new ArrayList<ComponentEntryHandle>(components.size());

                // Holds the pairs still unanswered, and each stage removes what it settles. A
                // component therefore appears at most once in the result, and duplicate component
                // handles collapse into one pair.
                HashSet<WorkspaceComponentPair> missing = new HashSet<WorkspaceComponentPair>(components.size() * 4 / 3);
                for (IComponentHandle ch : components) {
                    missing.add(new WorkspaceComponentPair(wsId, ch.getItemId()));
                }

                // Entries saved in the current transaction answer their components first; entries
                // deleted in it are left out by the later stages.
                final Set<UUID> deletions = new HashSet<UUID>();
                txMediator.visitPendingChanges(new IRepositoryDataMediator.PendingChangesVisitor() {
                    public void acceptDelete(IItemHandle handle) {
                        if (handle instanceof ComponentEntryHandle) {
                            deletions.add(handle.getItemId());
                        }
                    }

                    // Only the latest pending state of an entry of this workspace counts.
                    // missing.remove returns false once the component was answered, so a second
                    // pending entry for the same component is not added.
                    public void acceptState(IItem state, boolean isLatest) {
                        if (state instanceof ComponentEntry && isLatest) {
                            ComponentEntry ce = (ComponentEntry) state;
                            if (ce.getWorkspace().sameItemId(ws)
                                    && missing.remove(new WorkspaceComponentPair(wsId, ce.getComponent().getItemId()))) {
                                result.add(ce);
                            }
                        }
                    }
                });
                // Then what the caches already hold; a hit settles its component even when its entry
                // was deleted.
                RdbRepositoryDataMediator rdb = (RdbRepositoryDataMediator) txMediator;
                for (Iterator<WorkspaceComponentPair> it = missing.iterator(); it.hasNext();) {
                    UUID id = lookupComponentEntryHandle(wsId, it.next().componentId, workspaceToComponentEntriesCache,
                            workspaceComponentToComponentEntryCache, txnStatus, rdb);
                    // A null id comes both from an uncached workspace list and from a scan with no
                    // cached match. In either case the pair stays in missing for the query below.
                    if (id != null) {
                        it.remove();
                        if (!deletions.contains(id)) {
                            ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                            ceh.setItemId(id);
                            result.add(ceh);
                        }
                    }
                }

                // Works like the query loop in findComponentEntriesForWorkspaces. There is one
                // future per pair, in missing's iteration order. A settled future removes its
                // pair, and a cancelled one leaves it for another round.
                while (!missing.isEmpty()) {
                    List<Future<UUID>> cmps = workspaceComponentToComponentEntryCache.get(missing,
                            new CacheQueryContext(svc, txnSvc), txnStatus);
                    Iterator<WorkspaceComponentPair> missingIt = missing.iterator();
                    for (Future<UUID> f : cmps) {
                        // next() is called for every future, even a cancelled one, so the iterator
                        // stays aligned. remove() happens only after get() succeeds.
                        missingIt.next();
                        try {
                            UUID id = f.get();
                            missingIt.remove();
                            // A null id means the component has no entry in the workspace; it is
                            // simply left out of the result, as is an entry deleted in this transaction.
                            if (id != null && !deletions.contains(id)) {
                                ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                                ceh.setItemId(id);
                                result.add(ceh);
                            }
                        } catch (CancellationException e) {
                            continue;
                        } catch (InterruptedException e) {
                            // Interruption while waiting on the cache becomes a
                            // TeamRepositoryException, which runInTransaction passes on to the
                            // caller.
                            throw new TeamRepositoryException(e);
                        } catch (ExecutionException e) {
                            // The cause is unwrapped in the same way as in
                            // findComponentEntriesForWorkspaces, so cache loading errors reach the
                            // caller unchanged when they are unchecked or
                            // TeamRepositoryExceptions.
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
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * Resolves and fetches full entries for components of one workspace in four stages: entries
     * modified in this transaction, the context's remote entries, cache-only lookup, and batched
     * cache query. Here modified entries come before remote ones, the reverse of
     * findComponentEntriesForWorkspaces. Each component is answered by its first stage, and a
     * component with no entry is simply absent from the returned list.
     */
    public static Collection<ComponentEntry> findComponentEntriesForComponentsInWorkspace(IWorkspaceHandle ws,
            Collection<? extends IComponentHandle> components, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        ArrayList<ComponentEntryHandle> result = new ArrayList<ComponentEntryHandle>(components.size());
        // Modified items of any workspace are returned. The keys of this map also filter the ids
        // found by later stages at 540 and 563.
        Map<UUID, ? extends IItemHandle> ent = rtc.getModifiedItems(cmpEntryType);
        HashSet<UUID> compIds = new HashSet<UUID>(components.size() * 4 / 3);
        for (IComponentHandle ch : components) {
            compIds.add(ch.getItemId());
        }
        // A null value gives no entry state and is skipped. Its key still stops that id from being
        // added by the cache or query stages.
        for (Object o : ent.values()) {
            if (o == null) {
                continue;
            }
            ComponentEntry ce = (ComponentEntry) o;
            // compIds.remove both settles the component and rejects a second entry for it. The
            // first matching state wins.
            if (ce.getWorkspace().sameItemId(ws) && compIds.remove(ce.getComponent().getItemId())) {
                result.add(ce);
            }
        }
        // Remote entries answer only components that no modified entry answered above.
        Map<UUID, ComponentEntry> remoteWorkspaceEntries = rtc.getRemoteEntries();
        for (ComponentEntry ce : remoteWorkspaceEntries.values()) {
            if (ws.sameItemId(ce.getWorkspace()) && compIds.remove(ce.getComponent().getItemId())) {
                result.add(ce);
            }
        }

        ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) rtc.service(
                IComponentMetadataProviderManagerService.class).getProviderForPackage("com.ibm.team.scm");
        ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache = scmProvider
                .getWorkspaceToComponentEntriesCache();
        ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache = scmProvider
                .getWorkspaceComponentToComponentEntryCache();
        UUID wsId = ws.getItemId();
        RdbRepositoryDataMediator rdb = (RdbRepositoryDataMediator) rtc.getMediator();
        ScmFactory factory = ScmFactory.eINSTANCE;
        ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class)
                .getCurrentTransactionStatus();
        // Cache-only pass. A hit removes the component from compIds even when the id is a key of
        // ent. A component whose entry was touched in the transaction but not matched above is
        // therefore dropped, not queried.
        for (Iterator<UUID> it = compIds.iterator(); it.hasNext();) {
            UUID cmpId = it.next();
            UUID componentEntryHandleId = lookupComponentEntryHandle(wsId, cmpId, workspaceToComponentEntriesCache,
                    workspaceComponentToComponentEntryCache, txnStatus, rdb);
            if (componentEntryHandleId != null) {
                it.remove();
                // An id that is a key of ent was either added from its modified state at 513 or
                // had a null value. In both cases the cached id must not be added again.
                if (!ent.containsKey(componentEntryHandleId)) {
                    ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                    ceh.setItemId(componentEntryHandleId);
                    result.add(ceh);
                }
            }
        }

        // Only components still unanswered become (workspace, component) pairs for the query. When
        // compIds is empty the loop below does not run.
        HashSet<WorkspaceComponentPair> missing = new HashSet<WorkspaceComponentPair>(compIds.size() * 4 / 3);
        for (UUID cmpId : compIds) {
            missing.add(new WorkspaceComponentPair(wsId, cmpId));
        }
        IServerQueryService qSvc = rtc.service(IServerQueryService.class);
        ITransactionService txnSvc = rtc.service(ITransactionService.class);
        // The query loop follows the same future and iterator rules as the other batched lookups.
        // A null id means the component has no entry in the workspace.
        while (!missing.isEmpty()) {
            List<Future<UUID>> cmps = workspaceComponentToComponentEntryCache.get(missing, new CacheQueryContext(
                    qSvc, txnSvc), txnStatus);
            Iterator<WorkspaceComponentPair> missingIt = missing.iterator();
            for (Future<UUID> f : cmps) {
                missingIt.next();
                try {
                    UUID id = f.get();
                    missingIt.remove();
                    // The modified-items filter is applied here too, so a queried id for an entry
                    // deleted in this transaction is not reported.
                    if (id != null && !ent.containsKey(id)) {
                        ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                        ceh.setItemId(id);
                        result.add(ceh);
                    }
                } catch (CancellationException e) {
                    continue;
                } catch (InterruptedException e) {
                    throw new TeamRepositoryException(e);
                } catch (ExecutionException e) {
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
                }
            }
        }

        // The collected handles are fetched in batches of 2048, and the order of result is kept.
        // Entries that are already full items go through fetchLatest like the rest. For example,
        // 3000 handles are fetched as 2048, then 952.
        int left = result.size();
        ArrayList<ComponentEntry> finalResult = new ArrayList<ComponentEntry>(left);
        int start = 0;
        while (left != 0) {
            int size = Math.min(2048, left);
            finalResult.addAll(rtc.fetchLatest(result.subList(start, start + size)));
            left -= size;
            start += size;
        }
        return finalResult;
    }

    /**
     * Visits the entries of one workspace in a fixed list built before the first visit. Handles
     * are found once and fetched in batches of 2048. The visitor then sees entries in that order
     * until it returns false. With fetchComponent, each visit fetches its component separately, so
     * the visitor gets one component per entry.
     */
    public static void forEachWorkspaceComponentEntry(IWorkspaceHandle workspace, boolean fetchComponent,
            ScmTransactionContext rtc, IVisitComponentEntry visitor) throws TeamRepositoryException {
        boolean keepGoing = true;
        // The found collection is copied into an ArrayList so that subList can be taken by index
        // below.
        List<ComponentEntryHandle> ce = new ArrayList<ComponentEntryHandle>(findComponentEntriesForWorkspace(workspace,
                rtc));
        List<ComponentEntry> ceL = new ArrayList<ComponentEntry>(ce.size());
        int left = ce.size();
        int i = 0;
        while (left > 0) {
            // from = i*2048 is correct because every batch except the last is exactly 2048. For
            // 4100 handles the batches start at 0, 2048 and 4096, with sizes 2048, 2048 and 4.
            int from = i * 2048;
            int size = Math.min(2048, left);
            ceL.addAll(rtc.fetchLatest(ce.subList(from, from + size)));
            left = left - size;
            i++;
        }
        Iterator<ComponentEntry> iter = ceL.iterator();
        while (keepGoing && iter.hasNext()) {
            ComponentEntry wce = iter.next();
            // A null entry means the fetch returned no item for a found handle. In a read-only
            // transaction this is raised as an ScmAtomicityException before the visitor sees it.
            if (wce == null && rtc.isReadOnly()) {
                throw new ScmAtomicityException("Unexpected that entry has been deleted");
            }
            Component component = null;
            // Without fetchComponent, no component is fetched and the visitor receives null.
            if (fetchComponent) {
                component = rtc.fetchLatest(wce.getComponent());
            }
            keepGoing = visitor.visit(wce, component);
        }
    }

    /**
     * Thin wrapper over rtc.fetchLatest. Several callers read getTime() from the result as the
     * state before their change.
     */
    public static Workspace retrieve(IWorkspaceHandle workspaceHandle, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        return rtc.fetchLatest(workspaceHandle);
    }

    /**
     * Creates and registers a new entry for the component and links it to the history graph node,
     * basis, flows and a configuration. The workspace must already be a working copy, because its
     * component flows are changed here. Entry and historic indexes continue the component's
     * earlier history in this workspace when a historic entry exists.
     */
    public static ComponentEntry addComponentEntry(Workspace workspace, IComponentHandle componentHandle,
            String hgnHash, IBaselineHandle basis, CurrentFlows flows, ConfigurationHandle basisConfiguration,
            boolean mayFormBasis, ScmTransactionContext rtc) throws TeamRepositoryException {
        // A null component fails early, before any item is created.
        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("component must not be null"));
        }
        // Asks for the historic entry of this workspace and component with the largest possible
        // time bound. A null answer means the component has no earlier history in the workspace.
        HistoricEntry he = rtc.getScmMediator().fetchHistoricEntry(workspace.getItemId(), componentHandle.getItemId(),
                Long.MAX_VALUE);
        ComponentEntry componentEntry = ScmFactory.eINSTANCE.createComponentEntry();
        // The entry is registered with the context before its fields are set, so every later
        // setter acts on the tracked new item.
        rtc.initAndAddNewItem(componentEntry);
        componentEntry.setComponent(componentHandle);
        componentEntry.setWorkspace((com.ibm.team.scm.common.IWorkspaceHandle) workspace.getItemHandle());
        componentEntry.setBasis(basis);
        componentEntry.setHistoryGraphNode(hgnHash);
        // The change history handle takes its id from the graph node fetched for hgnHash, so the
        // hash must name an existing node.
        HistoryGraphNode hgnNode = rtc.fetchHistoryGraphNode(hgnHash);
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(hgnNode.getId());
        componentEntry.setChangehistory(chh);
        // get a fresh syncTimeStamp
        Random r = new Random();
        long syncTime;
        do {
            syncTime = r.nextLong();
        } while (syncTime == 0L); // reserved value

        // The same random non-zero value seeds both the configuration and the change history
        // states. Refresh compares these counters with a client's summary, so a freshly added
        // entry never matches what the client saw before.
        componentEntry.setConfigurationState(syncTime);
        componentEntry.setChangeHistoryState(syncTime);
        // Delivery is attributed to the logged-in contributor at the transaction time, the same
        // pattern replaceComponentEntry and replaceComponentBasis use.
        componentEntry.setDeliveredBy(rtc.getLoggedInContributorHandle());
        componentEntry.setDeliveryDate(rtc.getTransactionTime());
        // A first add starts at index 1 with historic index 0. Otherwise both continue from the
        // historic entry. For example, basisCount 3 and index 7 give index 4 and historic index 8.
        if (he == null) {
            componentEntry.setIndex(1);
            componentEntry.setHistoricEntryIndex(0);
        } else {
            componentEntry.setIndex(he.getBasisCount() + 1);
            componentEntry.setHistoricEntryIndex(he.getIndex() + 1);
        }
        // The last operation is stored as the enum ordinal, so reordering OperationKind constants
        // would change what stored entries mean.
        componentEntry.setLastOperation(HistoricEntry.OperationKind.ADD_COMPONENT.ordinal());
        // Each add puts one ComponentFlow for the component into the workspace. dropComponent
        // removes the first matching flow again.
        ComponentFlow cf = ScmFactory.eINSTANCE.createComponentFlow();
        cf.setComponent(componentHandle);
        cf.setCurrentFlows(flows);
        workspace.getCurrentComponentFlows().add(cf);
        // A supplied basis configuration is attached with mayFormBasis. Without one, the
        // configuration is built from the entry's history graph.
        if (basisConfiguration != null) {
            rtc.createConfiguration(componentEntry, basisConfiguration, mayFormBasis, true);
        } else {
            HistoryGraphUtil.buildConfiguration(componentEntry, true, rtc);
        }
        return componentEntry;
    }

    /**
     * Returns the workspace unchanged when it already is a working copy, so repeated calls within
     * one operation edit the same copy.
     */
    public static Workspace getWorkingCopy(Workspace workspace, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        if (workspace.isWorkingCopy()) {
            return workspace;
        }
        return (Workspace) rtc.getWorkingCopy(workspace);
    }

    /**
     * Fetches the latest workspace state first, then reuses the working copy logic.
     */
    public static Workspace getWorkingCopy(WorkspaceHandle workspaceHandle, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        Workspace current = rtc.fetchLatest(workspaceHandle);
        return getWorkingCopy(current, rtc);
    }

    /**
     * Records a change history time dependency on the entry before returning its change history
     * handle. A component not in the workspace raises the not-in-workspace exception through
     * ComponentUtils.
     */
    public static ChangeHistoryHandle getHistory(IWorkspaceHandle workspace, IComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        Collection<ComponentEntry> ce = findComponentEntriesForComponentsInWorkspace(workspace, Collections
                .singleton(componentHandle), rtc);
        Iterator<ComponentEntry> iter = ce.iterator();
        if (iter.hasNext()) {
            ComponentEntry entry = iter.next();
            // The dependency is recorded on the entry actually read, so it reflects the
            // transaction's view including pending changes.
            rtc.addChangeHistoryTimeDependency(entry);
            return entry.getChangehistory();
        }

        // no change history found
        ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        return null; // for compiler
    }

    /**
     * Get the history graph node
     * 
     * @param workspace
     *            the handle of the workspace to use
     * @param componentHandle
     *            the handle of the component in the workspace
     * @param rtc the current transactional context. Used for database access.
     * @return the hash of the history graph node of the requested component
     * @throws TeamRepositoryException
     *             in case of errors
     */
    public static String getHistoryGraphNode(IWorkspaceHandle workspace, IComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // The lookup goes through the context, so a pending change to the entry in this
        // transaction is what gets returned.
        Collection<ComponentEntry> ce = findComponentEntriesForComponentsInWorkspace(workspace, Collections
                .singleton(componentHandle), rtc);
        Iterator<ComponentEntry> iter = ce.iterator();
        if (iter.hasNext()) {
            ComponentEntry entry = iter.next();
            // As in getHistory, the time dependency is recorded before the hash is returned.
            rtc.addChangeHistoryTimeDependency(entry);
            return entry.getHistoryGraphNode();
        }
        // no change history found
        throw ComponentUtils.newComponentNotInWorkspaceException(componentHandle, rtc);
    }

    /**
     * Checks the arguments, gets the change history handle from the entry and fetches the history.
     * If the history names a different component than the one asked for, it throws a
     * TeamRepositoryException whose data is the requested component.
     */
    public static ChangeHistory fetchChangeHistory(IWorkspaceHandle workspace, IComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (componentHandle == null) {
            throw new IllegalArgumentException();
        }
        ChangeHistoryHandle chh = getHistory(workspace, componentHandle, rtc);
        ChangeHistory history = rtc.fetchLatest(chh);
        // equivItemRef compares the history's component with the requested handle. A mismatch
        // leads to the exception below.
        if (!ItemUtil.equivItemRef(history.getComponent(), componentHandle)) {
            Component component = rtc.fetchLatest(componentHandle);
            TeamRepositoryException tre = new TeamRepositoryException("fetchChangeHistory", new IllegalStateException(
                    new StringBuilder("Incorrect ").append(ComponentUtils.nameTag(component, rtc)).toString()));
            tre.setData(component);
            throw tre;
        }
        return history;
    }

    /**
     * Checks the arguments, then delegates to getHistoryGraphNode, which throws when the component
     * is not in the workspace.
     */
    public static String fetchHistoryGraphNodeHash(IWorkspaceHandle workspace, IComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (componentHandle == null) {
            throw new IllegalArgumentException();
        }
        return WorkspaceUtils.getHistoryGraphNode(workspace, componentHandle, rtc);
    }

    /**
     * @return the update report of the added component; never null
     */
    public static UpdateReport addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
            boolean requiresDetails, ScmTransactionContext rtc) throws TeamRepositoryException {
        // The workspace is read as committed state first so that its time can serve as
        // stateBefore. The component's initial baseline seeds the entry's basis, graph node and
        // configuration.
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        // Read before the working copy is taken, so the report carries the workspace time from
        // before this add.
        long stateBefore = workspace.getTime();

        ComponentEntry entry = findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (entry != null) {
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
                    Messages.getString("WorkspaceUtils.0"), ComponentUtils.nameTag(componentHandle, rtc)), //$NON-NLS-1$
                    componentHandle);
        }
        // The working copy is requested only after the duplicate check has passed, so a rejected
        // add does not change the workspace.
        workspace = WorkspaceUtils.getWorkingCopy(workspace, rtc);
        Component component = rtc.fetchLatest(componentHandle);
        // The initial baseline supplies the graph node the entry starts from and is also passed as
        // its basis.
        Baseline baseline = rtc.fetchLatest(component.getInitialBaseline());
        HistoryGraphNode hgn = HistoryGraphUtil.fetch(rtc, baseline.getHistoryGraphNode());
        UpdateReport report = addComponent(workspace, hgn, component, requiresDetails, component.getInitialBaseline(),
                rtc);
        report.setStateBefore(stateBefore);
        return report;
    }

    /**
     * @param workspace
     * @param componentHandle
     * @param rtc
     * @return null if this component is in no component entry
     * @throws TeamRepositoryException
     */
    public static ChangeHistory fetchOptionalChangeHistory(IWorkspaceHandle workspace, ComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // Same argument checks as fetchChangeHistory.
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (componentHandle == null) {
            throw new IllegalArgumentException();
        }
        // Unlike fetchChangeHistory, a missing entry gives null rather than an exception, and no
        // change history time dependency is recorded.
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);
        if (wce == null) {
            // no change history found
            return null;
        }
        ChangeHistoryHandle chHandle = wce.getChangehistory();
        ChangeHistory history = rtc.fetchLatest(chHandle);
        // The same component check as fetchChangeHistory, with its own operation name in the
        // exception.
        if (!ItemUtil.equivItemRef(history.getComponent(), componentHandle)) {
            Component component = rtc.fetchLatest(componentHandle);
            TeamRepositoryException tre = new TeamRepositoryException("fetchOptionalChangeHistory", //$NON-NLS-1$
                    new IllegalStateException(new StringBuilder("Incorrect ")
                            .append(ComponentUtils.nameTag(component, rtc)).toString()));
            tre.setData(component);
            throw tre;
        }
        return history;
    }

    /**
     * Walks the graph from graphNode and collects active change sets until the first node without
     * one, which becomes the base. Each collected change set is then cloned and stacked onto the
     * base, and the new top node is returned. For example, a chain A(active), B(active), C(closed)
     * collects [A, B], then creates B' on C and A' on B', and returns A'.
     */
    static HistoryGraphNode cloneActiveChangesets(String graphNode, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        Merger.ScmIterator<HistoryGraphNode> it = null;
        HistoryGraphNode start = null;
        List<ChangeSetHandle> activeChangeSetHandles = new ArrayList<ChangeSetHandle>();
        // The iterator is opened outside the try, so close() in the finally block runs only when
        // it was obtained.
        it = rtc.getHistoryGraphNodeIterator(graphNode);

        try {
            while (it.hasNext(5)) {
                HistoryGraphNode next = it.next(5);
                // The first node without an active change set ends the walk and becomes the parent
                // of the clones.
                if (!next.containsActiveChangeSet()) {
                    start = next;
                    break;
                }
                activeChangeSetHandles.add(next.getChangeSetHandle());
            }
        } finally {
            // Closing in finally releases the iterator even if hasNext or next throws.
            if (it != null) {
                it.close();
            }
        }

        // Fetched in the order collected, nearest the head first.
        List<ChangeSet> changesets = rtc.fetchLatest(activeChangeSetHandles);
        // The list is walked backwards so the change set nearest the base is cloned first. The
        // clones therefore keep the same order on top of the base.
        for (int i = changesets.size(); i != 0;) {
            ChangeSet cs = changesets.get(--i);
            ChangeSet copyChangeSet = ChangeSetUtils.cloneActiveChangeSet(cs, rtc);
            start = rtc.createGraphNode(copyChangeSet, start);
        }
        return start;
    }

    /**
     * Add this component to the given workspace by copying the data from a
     * specified workspace.
     * 
     * This implementation will copy any conflicts as well.
     * 
     * @param workspaceHandle
     * @param componentHandle
     * @param sourceWorkspaceHandle
     * @param produceDetailedReport
     * @param distributed
     * @param rtc
     * @return the update report
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("unchecked")
    public static UpdateReport addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
            IWorkspaceHandle sourceWorkspaceHandle, boolean produceDetailedReport, final boolean distributed,
            ScmTransactionContext rtc) throws TeamRepositoryException {

        // The source entry is found before anything in the target is touched. The return null
        // after the throw only satisfies the compiler.
        ComponentEntry sourceEntry = findComponentEntryForComponentInWorkspace(sourceWorkspaceHandle, componentHandle,
                rtc);
        if (sourceEntry == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
            return null;
        }

        // Conflicts are copied without internal ids, so new Conflict objects go onto the new entry
        // while the source entry keeps its own. A source without conflicts shares the immutable
        // empty list.
        final List<Conflict> clonedConflicts;
        if (sourceEntry.getConflicts().isEmpty()) {
            clonedConflicts = Collections.emptyList();
        } else {
            clonedConflicts = new ArrayList<Conflict>();
            for (Conflict c : sourceEntry.getConflicts()) {
                clonedConflicts.add((Conflict) ItemEmfUtils.copyPersistentExceptInternalId((EObject) c));
            }
        }

        Workspace workspace = retrieve(workspaceHandle, rtc);
        // Adding a component that is already in the target fails here, before the working copy is
        // taken.
        if (findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc) != null) {
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
                    Messages.getString("WorkspaceUtils.1"), ComponentUtils.nameTag(componentHandle, rtc)), //$NON-NLS-1$
                    componentHandle);
        }
        // Workspace time before the add is read from the committed workspace and later reported as
        // stateBefore.
        long workspaceState = workspace.getTime();
        workspace = getWorkingCopy(workspace, rtc);

        // Streams take neither active change sets at the source's head node nor conflicts. Both
        // checks run before any clone or entry is created.
        if (workspace.isStream()) {
            throwExceptionOnActiveChangeSet(componentHandle, sourceEntry.getHistoryGraphNode(), rtc);
            /*
             * A component being added to a stream must have no conflict
             * events.
             */
            if (!clonedConflicts.isEmpty()) {
                throw UNSUPPORTED.createException(NLS.bind(Messages.getString("WorkspaceUtils.11"), //$NON-NLS-1$
                        ComponentUtils.nameTag(componentHandle, rtc)), componentHandle);
            }
        }

        // The new entry keeps the source entry's basis.
        final IBaselineHandle basis = sourceEntry.getBasis();
        // The source's active change sets are cloned, so the target gets its own copies. The new
        // top node's hash seeds both the configuration and the entry.
        HistoryGraphNode hgn = WorkspaceUtils.cloneActiveChangesets(sourceEntry.getHistoryGraphNode(), rtc);

        // The configuration is built from the cloned node, and it is then passed to
        // addComponentEntry with mayFormBasis false.
        ConfigurationHandle configForComponentEntry = HistoryGraphUtil.buildConfiguration(true,
                hgn.getHashIdentifier(), true, rtc);
        // The new entry gets empty CurrentFlows rather than the source's flows.
        ComponentEntry newEntry = addComponentEntry(workspace, componentHandle, hgn.getHashIdentifier(), basis,
                ScmFactory.eINSTANCE.createCurrentFlows(), configForComponentEntry, false, rtc);
        if (!clonedConflicts.isEmpty()) {
            // simply set the conflicts
            newEntry.getConflicts().addAll(clonedConflicts);

            // distributed brings each cloned conflict's selected state into the new configuration.
            // No selected state and an existing selection gives a deletion. A selected state with
            // no current selection gives an addition. A different selected state gives a
            // modification. An equal state gives nothing.
            if (distributed) {
                // apply the selections of the conflicts to the new configuration
                ConfigurationHandle sourceConfig = rtc.getConfigForComponentEntry(newEntry);
                // Only the conflicted versionables are looked up in the new configuration.
                ArrayList<IVersionableHandle> items = new ArrayList<IVersionableHandle>(clonedConflicts.size());
                for (Conflict c : clonedConflicts) {
                    items.add(c.getVersionable());
                }
                Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(
                        sourceConfig, items, null, 2);
                final ArrayList<StateSelection> modifications = new ArrayList<StateSelection>();
                final ArrayList<StateSelection> additions = new ArrayList<StateSelection>();
                final ArrayList<StateSelection> deletions = new ArrayList<StateSelection>();
                // Name and parent for additions and modifications come from the selected state's
                // properties, fetched one handle at a time.
                for (Conflict c : clonedConflicts) {
                    IVersionableHandle item = c.getVersionable();
                    StateSelection sel = selections.get(item.getItemId());
                    UUID selectedState = c.getSelectedContributorStateId();
                    if (selectedState == null) {
                        /*
                         * no selected state: remove the existing selection
                         */
                        if (sel.getState() != null) {
                            StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                            newSel.setItem(item);
                            deletions.add(newSel);
                        }
                    } else {
                        /*
                         * a state is selected: put in the selected state.
                         */
                        if (sel.getState() == null) {
                            /*
                             * Previously had no selection. Add a new one.
                             */
                            IVersionableHandle stateHandle = (IVersionableHandle) item.getItemType()
                                    .createItemHandle(item.getItemId(), selectedState);
                            IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
                            StateUtils.fetchVersionableProperties(Collections.singleton(stateHandle), rtc, stateCache);

                            StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                            newSel.setItem(item);
                            newSel.setName(stateCache.getName(selectedState));
                            newSel.setParent(stateCache.getParent(selectedState));
                            newSel.setState(selectedState);
                            additions.add(newSel);
                        } else if (!sel.getState().equals(selectedState)) {
                            /* create a new selection for an existing file */
                            IVersionableHandle stateHandle = (IVersionableHandle) item.getItemType()
                                    .createItemHandle(item.getItemId(), selectedState);
                            IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
                            StateUtils.fetchVersionableProperties(Collections.singleton(stateHandle), rtc, stateCache);

                            StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                            newSel.setItem(item);
                            newSel.setName(stateCache.getName(selectedState));
                            newSel.setParent(stateCache.getParent(selectedState));
                            newSel.setState(selectedState);
                            modifications.add(newSel);
                        }
                    }

                }

                // All selection changes are applied to the new configuration in one call after
                // every conflict has been examined.
                rtc.addConfigurationChanges(sourceConfig, new IFinalizedStateSelections() {

                    public Collection<StateSelection> getModifications() {
                        return modifications;
                    }

                    public Collection<StateSelection> getDeletions() {
                        return deletions;
                    }

                    public Collection<StateSelection> getAdditions() {
                        return additions;
                    }
                });
            }
        }

        // A detailed report lists the updates of the new configuration. Otherwise an empty report
        // is created and only summaries and the delta are added below.
        UpdateReport report = null;
        if (produceDetailedReport) {
            report = ConfigurationUtils.createUpdateReport(rtc.getConfigForComponentEntry(newEntry), componentHandle,
                    false, rtc);
        } else {
            report = ScmDtoFactory.eINSTANCE.createUpdateReport();
        }
        // The added entry's state summaries go into the report, so the client learns the new
        // counters.
        ScmServiceInternal.internalSetAddedConfigurationStateSummaries(newEntry, report);
        // stateBefore is the committed workspace time read at 902, not the working copy's.
        report.setStateBefore(workspaceState);
        report.getComponentDeltas().add(
                IComponentDeltaReport.FACTORY.create(1, componentHandle));
        return report;
    }

    /**
     * Checks only the node named by the hash. If it contains an active change set, the exception
     * carries that change set's state handle as data.
     */
    public static void throwExceptionOnActiveChangeSet(IComponentHandle componentHandle, String hash,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        HistoryGraphNode node = rtc.fetchHistoryGraphNode(hash);
        // A node without an active change set passes silently.
        if (node.containsActiveChangeSet()) {
            ChangeSet latest = rtc.fetchLatest(node.getChangeSetHandle());
            throw ChangeSetUtils.ACTIVE_CHANGE_SETS.createException(NLS.bind(Messages.getString("WorkspaceUtils.2"), //$NON-NLS-1$
                    ComponentUtils.nameTag(componentHandle, rtc)), latest.getStateHandle());
        }
    }

    /**
     * @return the update report of the added component; never null
     */
    public static UpdateReport addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
            IBaselineHandle baselineHandle, boolean requiresDetails, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The checks run in this order: the component must not be in the workspace yet, and the
        // baseline must belong to the component. Only after both pass is stateBefore read and a
        // working copy taken.
        Workspace workspace = retrieve(workspaceHandle, rtc);

        if (findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc) != null) {
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
                    Messages.getString("WorkspaceUtils.3"), ComponentUtils.nameTag(componentHandle, rtc)), //$NON-NLS-1$
                    componentHandle);
        }

        // A baseline of another component is rejected, and the message names the baseline's
        // component, not the requested one.
        Baseline baseline = rtc.fetchLatest(baselineHandle);
        if (!componentHandle.sameItemId(baseline.getComponent())) {
            Component blComponent = rtc.fetchLatest(baseline.getComponent());
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
                    Messages.getString("WorkspaceUtils.4"), ComponentUtils.nameTag(blComponent, rtc)), //$NON-NLS-1$
                    blComponent);
        }

        // The committed time is read before the working copy is taken.
        long stateBefore = workspace.getTime();
        workspace = getWorkingCopy(workspace, rtc);

        HistoryGraphNode hgn = HistoryGraphUtil.fetch(rtc, baseline.getHistoryGraphNode());
        UpdateReport report = addComponent(workspace, hgn, componentHandle, requiresDetails, baselineHandle, rtc);
        report.setStateBefore(stateBefore);

        return report;
    }

    /**
     * Creates the entry and a configuration built from the node's hash, with mayFormBasis true. It
     * then rejects a node carrying an active change set. The report gets the new entry's summary,
     * with the component set explicitly, and a component delta.
     */
    static UpdateReport addComponent(Workspace workspace, HistoryGraphNode hgn, IComponentHandle component,
            boolean requiresDetails, IBaselineHandle basis, ScmTransactionContext rtc) throws TeamRepositoryException {
        ComponentEntry newEntry = addComponentEntry(workspace, component, hgn.getHashIdentifier(), basis, ScmFactory
                .eINSTANCE.createCurrentFlows(), HistoryGraphUtil.buildConfiguration(true, hgn.getHashIdentifier(),
                true, rtc), true, rtc);
        // This check runs after the entry and configuration were created, so a failure here is
        // raised from inside the transaction that created them.
        if (hgn.containsActiveChangeSet()) {
            // a component being added must not carry active change sets
            throw new TeamRepositoryException(Messages.getString("ChangeHistoryUtils.2")); //$NON-NLS-1$
        }
        UpdateReport report = null;
        if (requiresDetails) {
            report = ConfigurationUtils.createUpdateReport(rtc.getConfigForComponentEntry(newEntry), component, false,
                    rtc);
        } else {
            report = ScmDtoFactory.eINSTANCE.createUpdateReport();
        }

        // The summary's component is set here, because it is read from the entry and filled in for
        // the report.
        ComponentStateSummary summary = ScmServiceInternal.getComponentStateSummary(newEntry);
        summary.setComponent(component);
        report.getComponentStateSummaries().add(summary);
        report.getComponentDeltas().add(
                IComponentDeltaReport.FACTORY.create(1, component));
        return report;
    }

    /**
     * Removes a component from a workspace. Pending and current ports are deleted first. Then
     * either a backup baseline is created, or conflicts and active change sets are dealt with. The
     * working copy entry is checked for stream locks, then deleted, and the flow and configuration
     * are removed. The report is built from the configuration before that configuration is
     * deleted.
     */
    public static UpdateReport dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
            boolean requireDetailedUpdates, final boolean createBackupBaseline, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        final Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (wce == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
            return null;
        }

        // Pending ports for this workspace and component are deleted before the entry goes, so no
        // queued port outlives it.
        AcceptQueueHelper pendingPortHelper = new AcceptQueueHelper(rtc);
        pendingPortHelper.deletePendingPorts(workspaceHandle.getItemId(), componentHandle.getItemId());
        CurrentPatchHelper currentPortHelper = new CurrentPatchHelper(rtc);
        CurrentPatchHelper.CurrentPortData currentPort = currentPortHelper.fetchCurrentPort(workspaceHandle.getItemId(), wce
                .getComponent().getItemId());
        // The context's cached current port is cleared after the stored one is deleted, so later
        // reads in the transaction see none.
        if (currentPort != null) {
            // clear cache
            currentPortHelper.deleteCurrentPort(workspaceHandle.getItemId(), wce.getComponent().getItemId());
            rtc.cacheCurrentPort(workspaceHandle, wce.getComponent(), null);
        }
        // A backup baseline is attempted only for components without subcomponents. A created
        // baseline is recorded as a CREATE_BASELINE historic entry. Otherwise conflicts are
        // handled, and when there are none, active change sets are closed.
        if (createBackupBaseline && !SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc)) {
            // baselineForReplace receives force true, so conflicts or active change sets do not
            // stop the drop. Its conflict handling closes active change sets instead.
            if (baselineForReplace(wce, true, HistoricEntry.OperationKind.REMOVE_COMPONENT, false, rtc)) {
                rtc.createHistoricBasisEntry(rtc.fetchLatest(wce), HistoricEntry.OperationKind.CREATE_BASELINE);
            }
        } else {
            // handleConflicts returns false when there are no conflicts. Only then are open change
            // sets closed here, because handleConflicts already closes them when conflicts exist.
            if (!handleConflicts(wce, true, false, HistoricEntry.OperationKind.REMOVE_COMPONENT, rtc)) {
                // close all open change sets
                closeOpenChangeSets(wce, HistoricEntry.OperationKind.REMOVE_COMPONENT, rtc);
            }
        }

        // The entry is fetched again because the baseline or closing steps may have changed it.
        // Its working copy is tagged REMOVE_COMPONENT.
        wce = rtc.getWorkingCopy(rtc.fetchLatest(wce), HistoricEntry.OperationKind.REMOVE_COMPONENT);

        // Captured before the entry is deleted. The report needs it at 1166, and it is deleted at
        // 1170.
        final ConfigurationHandle cachedToDelete = rtc.getConfigForComponentEntry(wce);

        // A stream refuses the drop while any item in the component is locked. The exception data
        // groups locked versionables by locking contributor. For example, items a and b locked by
        // X and c locked by Y give two ContributorLocks.
        if (workspace.isStream()) {
            Map<UUID, StateSelection> lockedItems = rtc.retrieveStateSelectionsForLockedItems(cachedToDelete);
            if (!lockedItems.isEmpty()) {
                WorkspaceLocks streamLock = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
                streamLock.setWorkspace((com.ibm.team.scm.common.IWorkspaceHandle) workspace.getItemHandle());
                ComponentLocks compLock = ScmDtoFactory.eINSTANCE.createComponentLocks();
                compLock.setComponent(componentHandle);
                streamLock.getComponentLocks().add(compLock);
                Map<UUID, ContributorLocks> contributorLocks = new HashMap<UUID, ContributorLocks>();
                // The map groups selections by the contributor id that holds the lock, so each
                // contributor appears once.
                for (StateSelection ss : lockedItems.values()) {
                    UUID lockedBy = ss.getLockedBy();
                    ContributorLocks clock = contributorLocks.get(lockedBy);
                    if (clock == null) {
                        clock = ScmDtoFactory.eINSTANCE.createContributorLocks();
                        clock.setContributor((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(lockedBy,
                                null));
                        contributorLocks.put(lockedBy, clock);
                    }
                    clock.getVersionables().add(ss.getItem());
                }
                compLock.getContributorLocks().addAll(contributorLocks.values());
                Object componentName = rtc.fetchLatest(componentHandle).getName();
                String message = NLS.bind(Messages.getString("FinalizeStateSelectionsOperation.1"), //$NON-NLS-1$
                        new Object[] { workspace.getName(), componentName });
                ItemLockedInStreamException exception = new ItemLockedInStreamException(message);
                exception.setData(streamLock);
                throw exception;
            }
        }

        // The workspace was fetched at the start, so this time is from before the drop.
        long stateBefore = workspace.getTime();
        Workspace workingCopy = getWorkingCopy(workspace, rtc);
        // The entry is deleted before the flows are edited. The summary at 1171 still reads the
        // deleted working copy's counters.
        rtc.delete(wce);
        List<ComponentFlow> componentFlows = workingCopy.getCurrentComponentFlows();
        // Only the first flow for the component is removed, because of the break.
        for (Iterator<ComponentFlow> iter = componentFlows.iterator(); iter.hasNext();) {
            ComponentFlow flow = iter.next();
            if (componentHandle.getItemId().equals(flow.getComponent().getItemId())) {
                iter.remove(); // remove current flows
                break;
            }
        }
        UpdateReport report = null;
        if (requireDetailedUpdates) {
            // The detailed report reads the configuration, so it must be built before rtc.delete
            // at 1170.
            report = ConfigurationUtils.createUpdateReport(cachedToDelete, componentHandle, true, rtc);
        } else {
            report = ScmDtoFactory.eINSTANCE.createUpdateReport();
        }
        // The configuration is deleted only after the report was built from it.
        rtc.delete(cachedToDelete);
        report.getComponentStateSummariesBefore().add(ScmServiceInternal.getComponentStateSummary(wce));
        report.setStateBefore(stateBefore);
        report.getComponentDeltas().add(
                IComponentDeltaReport.FACTORY.create(2, componentHandle));
        return report;
    }

    /**
     * Points the entry at a new graph node and basis, marks delivery by the current contributor,
     * bumps the index and relinks the change history to the node's id. The working copy is not
     * returned, so callers that edit further ask the context for it again, as doReplace does.
     */
    public static void replaceComponentEntry(ComponentEntry ce, String hash, BaselineHandle basis, boolean isReplace,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // The working copy is tagged REPLACE_COMPONENT so the context knows which operation
        // changed the entry.
        ce = rtc.getWorkingCopy(ce, HistoricEntry.OperationKind.REPLACE_COMPONENT);
        ce.setBasis(basis);
        ce.setHistoryGraphNode(hash);
        ce.setDeliveredBy(rtc.getLoggedInContributorHandle());
        ce.setDeliveryDate(rtc.getTransactionTime());
        // The index grows by one with each replace. For example, 4 becomes 5.
        ce.setIndex(ce.getIndex() + 1);
        HistoryGraphNode hgnNode = rtc.fetchHistoryGraphNode(hash);
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(hgnNode.getId());
        ce.setChangehistory(chh);
    }

    /**
     * Like replaceComponentEntry, but only the basis, delivery data and index change. The graph
     * node and change history stay.
     */
    public static void replaceComponentBasis(ComponentEntry wce, IBaselineHandle basis, boolean isReplace,
            ScmTransactionContext rtc, HistoricEntry.OperationKind kind) throws TeamRepositoryException {
        wce = rtc.getWorkingCopy(wce, kind);
        wce.setBasis(basis);
        wce.setDeliveredBy(rtc.getLoggedInContributorHandle());
        wce.setDeliveryDate(rtc.getTransactionTime());
        wce.setIndex(wce.getIndex() + 1);
    }

    /**
     * Returns the configuration handle of the component's entry. When the component is missing,
     * the workspace is fetched first, so a missing workspace is reported ahead of the
     * not-in-workspace error.
     */
    public static ConfigurationHandle retrieveConfigHandle(IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
        ComponentEntry entry = findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (entry == null) {
            // Fetching the workspace here decides which error the caller sees when both the
            // workspace and the entry are missing.
            retrieve(workspaceHandle, rtc); // may throw if the workspace does not exist
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        return rtc.getConfigForComponentEntry(entry);
    }

    /**
     * Uses the name directly when the handle is a full Workspace, and otherwise fetches the
     * workspace. Any failure falls back to the id's UUID string. The result is bound into the
     * WorkspaceUtils.5 message.
     */
    public static String nameTag(IWorkspaceHandle workspaceHandle, ScmTransactionContext rtc) {
        String binding = "";
        if (workspaceHandle instanceof Workspace) {
            binding = ((Workspace) workspaceHandle).getName();
        } else {
            // The catch takes every Exception, so building a name tag never throws.
            try {
                Workspace workspace = rtc.fetchLatest(workspaceHandle);
                binding = workspace.getName();
            } catch (Exception e) {
                // ignore here
                binding = workspaceHandle.getItemId().getUuidValue();
            }
        }
        return NLS.bind(Messages.getString("WorkspaceUtils.5"), binding); //$NON-NLS-1$
    }

    /**
     * The component must be in the workspace. Its entry's graph node is compared with the node of
     * the given baseline or entry. Outgoing and incoming change set handles are returned as copies
     * without internal ids.
     */
    public static LightWeightCompareReport compareToBaselineOrEraAsEntries(IWorkspaceHandle workspace,
            AcceptImpl.BaselineOrComponentEntry baselineOrGraphNode, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        IComponentHandle component = baselineOrGraphNode.getComponent(rtc);
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (wce == null) {
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
                    Messages.getString("WorkspaceUtils.6"), ComponentUtils.nameTag(component, rtc)), //$NON-NLS-1$
                    component);
        }
        String localHash = wce.getHistoryGraphNode();
        String remoteHash = baselineOrGraphNode.getGraphNode(rtc);

        // The local hash is passed first, so outgoing means present locally and not remotely.
        ChangeHistoryComparisonResult result = HistoryGraphUtil.compareGraphNodes(localHash, remoteHash, rtc);
        return new LightWeightCompareReport(cloneLessParent((List<IChangeSetHandle>) (List) result
                .getOutgoingChangeSets()), cloneLessParent((List<IChangeSetHandle>) (List) result
                .getIncomingChangeSets()));
    }

    /**
     * Each handle is copied without its internal id, so the report holds objects separate from
     * those in the comparison result.
     */
    private static List<IChangeSetHandle> cloneLessParent(List<IChangeSetHandle> toBeCloned) {
        List<IChangeSetHandle> out = new ArrayList<IChangeSetHandle>(toBeCloned.size());
        for (IChangeSetHandle e : toBeCloned) {
            out.add((IChangeSetHandle) ItemEmfUtils.copyPersistentExceptInternalId((EObject) e));
        }
        return out;
    }

    /**
     * Replace seeded by a baseline. The baseline must belong to the component and the component
     * must be in the workspace. The call passes mayFormBasis true, distributed false and no
     * conflicts, so the entry's existing conflicts are cleared by doReplace.
     */
    public static UpdateReport replaceComponent(IWorkspaceHandle workspace, IComponentHandle component,
            BaselineHandle seed, boolean requireDetails, boolean force, boolean createBackupBaseline,
            ScmTransactionContext stc) throws TeamRepositoryException {
        boolean distributed = false;
        // The baseline is fetched before the entry lookup, so a baseline of another component
        // fails first.
        Baseline b = stc.fetchLatest(seed);
        if (!component.sameItemId(b.getComponent())) {
            Component blComponent = stc.fetchLatest(b.getComponent());
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
                    Messages.getString("WorkspaceUtils.4"), ComponentUtils.nameTag(blComponent, stc)), //$NON-NLS-1$
                    blComponent);
        }
        // This throws the exception built by ComponentUtils instead of returning null.
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(workspace, component, stc);
        if (wce == null) {
            throw ComponentUtils.newComponentNotInWorkspaceException(component, stc);
        }

        // The delta source gets the baseline handle and a null workspace, the reverse of the
        // workspace-seeded form.
        LazyReplacementComparisonSource deltaSrc = new LazyReplacementComparisonSource(seed, null, component, wce, b
                .getHistoryGraphNode(), stc);

        // fetch the target just before replacing
        Workspace target = stc.fetchLatest(workspace);

        // The entry is passed as seedBaseline, while seedComponentEntry is null, which satisfies
        // the exactly-one-seed rule.
        return replaceComponent(target, component, wce, null, b, requireDetails, true,
                createBackupBaseline, force, distributed, Collections.EMPTY_LIST, stc, deltaSrc);
    }

    /**
     * Replace seeded by another workspace's entry for the same component. Streams take neither an
     * active change set at the seed's head nor conflicts. The seed's conflicts are copied for the
     * target, and mayFormBasis is false.
     */
    public static UpdateReport replaceComponent(IWorkspaceHandle workspace, IComponentHandle component,
            WorkspaceHandle seed, boolean requireDetails, boolean force, boolean distributed,
            boolean createBackupBaseline, ScmTransactionContext rtc) throws TeamRepositoryException {
        // The seed entry comes from seed, and the target's entry is looked up separately at 1300.
        ComponentEntry seedCE = findComponentEntryForComponentInWorkspace(seed, component, rtc);
        if (seedCE == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
        }
        final List<Conflict> oldConflicts = seedCE.getConflicts();
        final Workspace target = rtc.fetchLatest(workspace);
        // Stream rules are checked against the seed before the target entry is looked up.
        if (target.isStream()) {
            throwExceptionOnActiveChangeSet(component, seedCE.getHistoryGraphNode(), rtc);
            /*
             * A component being added to a stream must have no conflict
             * events.
             */
            if (!oldConflicts.isEmpty()) {
                throw UNSUPPORTED.createException(NLS.bind(Messages.getString("WorkspaceUtils.11"), ComponentUtils //$NON-NLS-1$
                        .nameTag(component, rtc)), component);
            }
        }
        // The target's entry is the one that gets replaced.
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (wce == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
        }

        // The delta source gets the seed workspace and a null baseline.
        LazyReplacementComparisonSource deltaSrc = new LazyReplacementComparisonSource(null, seed, component, wce,
                seedCE.getHistoryGraphNode(), rtc);

        // Conflicts are copied without internal ids, so new Conflict objects are attached to the
        // target entry while the seed entry keeps its own.
        List<Conflict> conflicts;
        if (!oldConflicts.isEmpty()) {
            conflicts = new ArrayList<Conflict>();
            for (Conflict c : oldConflicts) {
                conflicts.add((Conflict) ItemEmfUtils.copyPersistentExceptInternalId((EObject) c));
            }
        } else {
            conflicts = Collections.emptyList();
        }

        // The seed entry is passed and seedBaseline is null, meeting the exactly-one-seed rule.
        return replaceComponent(target, component, wce, seedCE, null, requireDetails, false,
                createBackupBaseline, force, distributed, conflicts, rtc, deltaSrc);
    }

    /**
     * Replaces a component in a workspace
     * 
     * @param workspace
     *            the current (non working copy) workspace
     * @param component
     *            the component to work with
     * @param componentEntry
     *            the non working copy component entry to be replaced.
     * @param seedComponentEntry
     *            the seed component entry; null if a seed baseline is given.
     * @param seedBaseline
     *            the seed baseline; null if a seed component entry is given.
     * @param requireDetails
     *            whether we want update details
     * @param mayFormBasis
     *            whether the seed may form basis
     * @param createBackupBaseline
     *            true if a backup baseline should be created.
     * @param force
     *            whether we have to skip the safeties
     * @param distributed
     *            whether to set the conflict selections
     * @param existingConflicts
     *            any conflict events we should migrate after replace
     * @param rtc
     *            the context
     * @param deltaSrc
     * 
     * @return the update report of the replace.
     * @throws TeamRepositoryException
     * @throws InternalRepositoryException
     */
    private static UpdateReport replaceComponent(final Workspace workspace, final IComponentHandle component,
            final ComponentEntry componentEntry, final ComponentEntry seedComponentEntry, Baseline seedBaseline,
            final boolean requireDetails, final boolean mayFormBasis, final boolean createBackupBaseline,
            final boolean force, final boolean distributed, final List<Conflict> existingConflicts,
            final ScmTransactionContext rtc, LazyReplacementComparisonSource deltaSrc)
            throws TeamRepositoryException, InternalRepositoryException {
        // Exactly one of seedComponentEntry and seedBaseline must be given. Both or neither is an
        // IllegalArgumentException.
        if (seedComponentEntry == null && seedBaseline == null) {
            throw new IllegalArgumentException();
        }
        if (seedComponentEntry != null && seedBaseline != null) {
            throw new IllegalArgumentException();
        }

        // One-element arrays act as mutable flags that the anonymous doReplace can read. They
        // record whether a port was cleared, so the summary update advances that port state.
        final boolean[] shouldUpdateCurrentPortState = { false };
        CurrentPatchHelper currentPortHelper = new CurrentPatchHelper(rtc);
        // The stored current port and the context's cached copy are both cleared, and the flag is
        // set for the summary update.
        if (currentPortHelper.hasCurrentPort(workspace, Collections.singletonList(component))) {
            // clear cache
            currentPortHelper.deleteCurrentPort(workspace.getItemId(), component.getItemId());
            rtc.cacheCurrentPort(workspace, component, null);
            shouldUpdateCurrentPortState[0] = true;
        }
        // Same flag pattern as above, for pending ports.
        final boolean[] shouldUpdatePendingPortState = { false };
        AcceptQueueHelper pendingPortHelper = new AcceptQueueHelper(rtc);
        // A non-empty source list shows at least one pending port exists, and then all pending
        // ports for the component are deleted.
        if (!pendingPortHelper.fetchPendingPorts(workspace.getItemId(), component.getItemId(), 0L, 1).getSources()
                .isEmpty()) {
            pendingPortHelper.deletePendingPorts(workspace.getItemId(), component.getItemId());
            shouldUpdatePendingPortState[0] = true;
        }

        final String seedGN;
        final ConfigurationHandle seedConfiguration;
        final IBaselineHandle seedBasis;
        // A seed entry has its active change sets cloned first, so the target gets its own graph
        // node. Its configuration is built from that node, and its basis is reused.
        if (seedComponentEntry != null) {
            // clone the active change sets of the seed first
            seedGN = WorkspaceUtils.cloneActiveChangesets(seedComponentEntry.getHistoryGraphNode(), rtc)
                    .getHashIdentifier();
            seedConfiguration = HistoryGraphUtil.buildConfiguration(true, seedGN, true, rtc);
            seedBasis = seedComponentEntry.getBasis();
        } else {
            // A baseline seed uses the baseline's own node and is itself the new basis. No cloning
            // is needed.
            seedConfiguration = HistoryGraphUtil.buildConfiguration(false, seedBaseline.getHistoryGraphNode(), true, rtc);
            seedGN = seedBaseline.getHistoryGraphNode();
            seedBasis = seedBaseline;
        }

        // Keyed by item id, so these maps overwrite the seed's selections for the same items in
        // the stream lock check at 1497.
        final Map<UUID, StateSelection> conflictAdditions = new HashMap<UUID, StateSelection>();
        final Map<UUID, StateSelection> conflictModifications = new HashMap<UUID, StateSelection>();
        final Map<UUID, StateSelection> conflictDeletions = new HashMap<UUID, StateSelection>();
        // The conflict selection rules are the same as in the copying addComponent, applied
        // against the seed configuration.
        if (distributed && !existingConflicts.isEmpty()) {
            ArrayList<IVersionableHandle> items = new ArrayList<IVersionableHandle>(existingConflicts.size());
            for (Conflict c : existingConflicts) {
                items.add(c.getVersionable());
            }
            @SuppressWarnings("unchecked")
            Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(
                    seedConfiguration, items, null, 2);
            // Each conflict adds at most one selection change, to exactly one of the three maps.
            for (Conflict c : existingConflicts) {
                IVersionableHandle item = c.getVersionable();
                StateSelection sel = selections.get(item.getItemId());
                UUID selectedState = c.getSelectedContributorStateId();
                if (selectedState == null) {
                    /*
                     * no selected state: remove the existing selection
                     */
                    if (sel.getState() != null) {
                        StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                        newSel.setItem(item);
                        conflictDeletions.put(item.getItemId(), newSel);
                    }
                } else {
                    /*
                     * a state is selected: put in the selected state.
                     */
                    if (sel.getState() == null) {
                        /*
                         * Previously had no selection. Add a new one.
                         */
                        IVersionableHandle stateHandle = (IVersionableHandle) item.getItemType().createItemHandle(
                                item.getItemId(), selectedState);
                        IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
                        StateUtils.fetchVersionableProperties(Collections.singleton(stateHandle), rtc, stateCache);

                        StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                        newSel.setItem(item);
                        newSel.setName(stateCache.getName(selectedState));
                        newSel.setParent(stateCache.getParent(selectedState));
                        newSel.setState(selectedState);
                        conflictAdditions.put(item.getItemId(), newSel);
                    } else if (!sel.getState().equals(selectedState)) {
                        /* create a new selection for an existing file */
                        IVersionableHandle stateHandle = (IVersionableHandle) item.getItemType().createItemHandle(
                                item.getItemId(), selectedState);
                        IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
                        StateUtils.fetchVersionableProperties(Collections.singleton(stateHandle), rtc, stateCache);

                        StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                        newSel.setItem(item);
                        newSel.setName(stateCache.getName(selectedState));
                        newSel.setParent(stateCache.getParent(selectedState));
                        newSel.setState(selectedState);
                        conflictModifications.put(item.getItemId(), newSel);
                    }
                }
            }

        }

        // The before summary is captured before any baseline, change set close or edit, so the
        // report shows the entry's prior counters.
        final ComponentStateSummary beforeState = ScmServiceInternal.getComponentStateSummary(componentEntry);

        // Same choice as dropComponent, but force is passed through. Without force, conflicts or
        // active change sets can stop a replace that wants a backup baseline.
        if (createBackupBaseline && !SubcomponentUtils.componentHasSubcomponents(workspace, component, rtc)) {
            if (baselineForReplace(componentEntry, force, HistoricEntry.OperationKind.REPLACE_COMPONENT, true, rtc)) {
                rtc.createHistoricBasisEntry(rtc.fetchLatest(componentEntry), HistoricEntry.OperationKind.CREATE_BASELINE);
            }
        } else {
            if (!handleConflicts(componentEntry, force, false, HistoricEntry.OperationKind.REPLACE_COMPONENT, rtc)) {
                // close all open change sets
                closeOpenChangeSets(componentEntry, HistoricEntry.OperationKind.REPLACE_COMPONENT, rtc);
            }
        }

        // The entry is fetched again after the baseline or close steps, which may have changed it.
        final ComponentEntry wce = rtc.fetchLatest(componentEntry);
        final UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();

        // deletions is never filled in this method. Only additions and updates receive lock
        // carry-overs from determineAddOrUpdate.
        final List<StateSelection> deletions = new ArrayList<StateSelection>();
        final List<StateSelection> additions = new ArrayList<StateSelection>();
        final List<StateSelection> updates = new ArrayList<StateSelection>();

        // For each locked item in the old configuration, the old state is compared with the
        // seed's. Same state, or a lock held by the logged-in contributor, carries the lock over.
        // A different state under someone else's lock blocks the replace. For example, an item
        // locked by X in state s1 with seed state s2, replaced by Y, is listed under X.
        if (workspace.isStream()) {
            /*
             * if workspace is a stream, we perform a check to make sure we will
             * not step over anybody else's locks.
             */
            ConfigurationHandle oldConfig = rtc.getConfigForComponentEntry(componentEntry);
            // Only locked items are read, so unlocked items need no check.
            Map<UUID, StateSelection> oldSelections = rtc
                    .retrieveStateSelectionsForLockedItems(oldConfig);
            List<IVersionableHandle> toCheck = new ArrayList<IVersionableHandle>(oldSelections.size());
            for (StateSelection ss : oldSelections.values()) {
                toCheck.add(ss.getItem());
            }
            // The seed's selections are read for exactly the locked items.
            Map<UUID, StateSelection> newSelections = rtc.retrieveStateSelections(
                    seedConfiguration, toCheck, null, 2);
            // add conflicts to the new selections.
            newSelections.putAll(conflictDeletions);
            // Conflict selections take precedence over the seed's own selection for the same item
            // when locks are compared.
            newSelections.putAll(conflictModifications);
            newSelections.putAll(conflictAdditions);
            UUID loggedInId = rtc.getLoggedInContributor().getItemId();
            Map<UUID, ContributorLocks> cl = new HashMap<UUID, ContributorLocks>();
            // Every locked item ends up either carried over or reported. None is dropped silently.
            for (Map.Entry<UUID, StateSelection> e : oldSelections.entrySet()) {
                UUID itemId = e.getKey();
                StateSelection oldSS = e.getValue();
                UUID locker = oldSS.getLockedBy();
                StateSelection newSS = newSelections.get(itemId);
                // The identity check covers both states being null. The equals check below covers
                // equal non-null states.
                if (oldSS.getState() == newSS.getState()) {
                    // effectively no change.
                    determineAddOrUpdate(additions, updates, locker, newSS);
                } else if (oldSS.getState() != null && oldSS.getState().equals(newSS.getState())) {
                    // effectively no change.
                    determineAddOrUpdate(additions, updates, locker, newSS);
                } else if (loggedInId.equals(locker)) {
                    // The logged-in contributor's own lock never blocks its replace, and it is
                    // carried over.
                    determineAddOrUpdate(additions, updates, locker, newSS);
                } else {
                    // Foreign locks are grouped per contributor, so the exception data lists each
                    // contributor once.
                    ContributorLocks locks = cl.get(locker);
                    if (locks == null) {
                        locks = ScmDtoFactory.eINSTANCE.createContributorLocks();
                        locks.setContributor((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(locker, null));
                        cl.put(locker, locks);
                    }
                    locks.getVersionables().add(oldSS.getItem());
                }
            }
            // The exception is thrown before doReplace exists, so nothing has been replaced yet.
            if (!cl.isEmpty()) {
                Object componentName = rtc.fetchLatest(component).getName();
                String message = NLS.bind(Messages.getString("FinalizeStateSelectionsOperation.1"), //$NON-NLS-1$
                        new Object[] { workspace.getName(), componentName });
                ItemLockedInStreamException exception = new ItemLockedInStreamException(message);
                ComponentLocks compl = ScmDtoFactory.eINSTANCE.createComponentLocks();
                compl.setComponent(component);
                compl.getContributorLocks().addAll(cl.values());
                WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
                wl.getComponentLocks().add(compl);
                wl.setWorkspace(workspace);
                exception.setData(wl);
                throw exception;
            }
        }

        // The old configuration is captured before doReplace deletes it. The stream history delta
        // reads it later in generate().
        final ConfigurationHandle oldConfig = rtc.getConfigForComponentEntry(componentEntry);
        // Performs the actual replace. It rewrites the entry, swaps the configuration, applies
        // lock and conflict selections, resets the component flow and current change set, advances
        // state summaries and fills the result. It is either run directly or passed to the change
        // history advisors.
        final RepositoryRunnable doReplace = new RepositoryRunnable() {

            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                // basis, history graph node, timestamps
                replaceComponentEntry(wce, seedGN, (BaselineHandle) seedBasis, true, rtc);
                // The context is asked again for the working copy, because replaceComponentEntry
                // does not return the one it edited.
                ComponentEntry workingEntry = rtc.getWorkingCopy(wce, HistoricEntry.OperationKind.REPLACE_COMPONENT);
                // Existing conflicts are replaced by the migrated list. An empty list leaves the
                // entry without conflicts.
                workingEntry.getConflicts().clear();
                workingEntry.getConflicts().addAll(existingConflicts);

                // swap the configuration for the seed configuration
                rtc.createConfiguration(workingEntry, seedConfiguration, mayFormBasis, true);
                rtc.delete(oldConfig);
                // Read after createConfiguration, so this is the seed-based configuration now
                // attached to the entry.
                ConfigurationHandle newConfig = rtc.getConfigForComponentEntry(workingEntry);

                // Lock carry-overs and conflict selections are merged per kind.
                // addConfigurationChanges runs only when at least one list is non-empty.
                final List<StateSelection> allAdditions = new ArrayList<StateSelection>(additions);
                allAdditions.addAll(conflictAdditions.values());
                final List<StateSelection> allModifications = new ArrayList<StateSelection>(updates);
                allModifications.addAll(conflictModifications.values());
                final List<StateSelection> allDeletions = new ArrayList<StateSelection>(deletions);
                allDeletions.addAll(conflictDeletions.values());
                // A replace with no locks and no conflicts skips the configuration change call
                // entirely.
                if (!allAdditions.isEmpty() || !allModifications.isEmpty() || !allDeletions.isEmpty()) {
                    rtc.addConfigurationChanges(newConfig, new IFinalizedStateSelections() {

                        public Collection<StateSelection> getModifications() {
                            return allModifications;
                        }

                        public Collection<StateSelection> getDeletions() {
                            return allDeletions;
                        }

                        public Collection<StateSelection> getAdditions() {
                            return allAdditions;
                        }
                    });
                }

                // reset the current flows of the component
                ComponentFlow flow = getComponentFlow(getWorkingCopy(workspace, rtc), component);
                // A component without a flow entry is left as it is.
                if (flow != null) {
                    flow.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());
                }

                // unset the current change set of the component
                unsetCurrentChangeSets(workspace, component, rtc);
                // Advance the entry's configuration and change history states, and the port states
                // where the ports were cleared above, so that a refresh sees the replace (the
                // summaries are reported below).
                ScmServiceInternal.updateComponentStateSummary(ScmDtoFactory.eINSTANCE.createUpdateReport(), workingEntry,
                        null, false, true, true, shouldUpdateCurrentPortState[0], shouldUpdatePendingPortState[0], 0L,
                        HistoricEntry.OperationKind.REPLACE_COMPONENT, rtc);
                // The after summary is taken once the counters have been advanced, so the client
                // sees the new states.
                ComponentStateSummary after = ScmServiceInternal.getComponentStateSummary(workingEntry);
                after.setComponent(component);
                result.getComponentStateSummaries().add(after);
                result.getComponentStateSummariesBefore().add(beforeState);

                // Only the update list of the detailed report is copied. Its summaries and deltas
                // are not.
                if (requireDetails) {
                    result.getComponentUpdates().addAll(
                            ConfigurationUtils.createUpdateReport(newConfig, component, false, rtc)
                                    .getComponentUpdates());
                }

                result.getComponentDeltas().add(
                        IComponentDeltaReport.FACTORY.create(IComponentDeltaReport.CHANGED, component));
                return result;
            }
        };

        // A holder array lets outerRunnable read a delta that is assigned after it is created.
        // operands[0] is set at 1638 before the deliver advisors run outerRunnable. For a
        // non-stream it stays null, but the branch that reads it is not taken.
        @SuppressWarnings("rawtypes")
        final IScmDeltaSource[] operands = new IScmDeltaSource[1];
        // Sets stateBefore, then runs doReplace directly or wrapped by the change history
        // modification advisors for streams. It returns the shared result either way.
        RepositoryRunnable outerRunnable = new RepositoryRunnable() {
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                // The workspace here is the committed one passed in, so this is the time before
                // the replace.
                result.setStateBefore(workspace.getTime());
                // A stream's replace also passes the change history modification advisors, with a
                // delta that compares the old configuration with the seed's when first read (before
                // doReplace deletes the old one); its report is its own, so the result's details
                // stay those of doReplace.
                if (workspace.isStream()) {
                    // The delta's own report is separate from result, so generating it never adds
                    // to the replace report.
                    final UpdateReport historyReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
                    LazyChangeModificationHistoryDelta changeHistoryDelta = new LazyChangeModificationHistoryDelta(
                            workspace, deltaSrc.getSource(), historyReport) {
                        protected void generate() throws TeamRepositoryException {
                            ConfigurationUtils.compareChangeHistoryConfigurations(wce.getComponent(), oldConfig,
                                    seedConfiguration, historyReport, rtc);
                        }
                    };
                    // The advisors receive doReplace as the operation to run. The replace happens
                    // inside runAdvisorsFor, and result is returned after it.
                    ProcessUtils.runAdvisorsFor("com.ibm.team.scm.service.changehistory.modification", workspace, //$NON-NLS-1$
                            DeltaHelper.getChangeHistoryModificationDeltas(changeHistoryDelta, Collections
                                    .singleton("com.ibm.team.scm.server.modifyStream/modify/stream/components/replace"), //$NON-NLS-1$
                                    rtc, operands[0]), doReplace, rtc);
                    return result;
                }
                // Workspaces that are not streams run doReplace without any advisors.
                doReplace.run(monitor);
                return result;
            }
        };
        // Streams wrap the whole replace in the deliver advisors, with a conditional replace
        // delta. Other workspaces run outerRunnable directly with a null monitor.
        if (workspace.isStream()) {
            // Assigned before runAdvisorsFor, which outerRunnable reads at 1630.
            operands[0] = DeltaHelper.getConditionalDeltaForReplace(workspace, component, deltaSrc, Collections
                    .singleton("com.ibm.team.scm.server.modifyStream/modify/stream/components/replace"), rtc);

            ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.deliver", workspace, operands[0], outerRunnable, rtc);
        } else {
            // an 'ordinary' workspace: no advisors run
            outerRunnable.run(null);
        }

        return result;
    }

    /**
     * Clones the seed's selection with the old locker kept, so the lock survives the replace. A
     * null seed state makes an addition, and otherwise it is an update.
     */
    private static void determineAddOrUpdate(List<StateSelection> additions, List<StateSelection> updates,
            UUID locker, StateSelection newSS) {
        StateSelection ss = cloneSelection(newSS);
        ss.setLockedBy(locker);
        // The choice is made from the seed's selection state, not the old one.
        if (newSS.getState() == null) {
            additions.add(ss);
        } else {
            updates.add(ss);
        }
    }

    /**
     * Copies the item, lock, name, parent and state into a new selection and marks it override.
     */
    private static StateSelection cloneSelection(StateSelection ss) {
        StateSelection clone = ScmFactory.eINSTANCE.createStateSelection();
        clone.setItem(ss.getItem());
        clone.setLockedBy(ss.getLockedBy());
        clone.setName(ss.getName());
        clone.setParent(ss.getParent());
        clone.setState(ss.getState());
        // Every clone is marked override, whatever the source selection had.
        clone.setOverride(true);
        return clone;
    }

    /**
     * @return true if the entry has conflicts. false otherwise.
     */
    private static boolean handleConflicts(ComponentEntry wce, boolean force, boolean isCreateBaseline,
            HistoricEntry.OperationKind kind, ScmTransactionContext stc) throws TeamRepositoryException {
        // Returns true whenever the entry has conflicts. When a baseline is being created without
        // force, it throws instead. Otherwise any active change sets at the head node are closed.
        if (!wce.getConflicts().isEmpty()) {
            // Only the baseline path refuses conflicts without force. Drop and replace without a
            // backup baseline pass isCreateBaseline false and proceed.
            if (!force && isCreateBaseline) {
                throw CONFLICTS_PROHIBIT.createException(NLS.bind(Messages.getString("WorkspaceUtils.7"), //$NON-NLS-1$
                        ComponentUtils.nameTag(wce.getComponent(), stc)), wce.getComponent());
            }

            String nodeHash = wce.getHistoryGraphNode();
            HistoryGraphNode node = stc.fetchHistoryGraphNode(nodeHash);

            // Only a head node with an active change set leads to closing. All active change set
            // handles of the node are then closed in one operation.
            if (node.containsActiveChangeSet()) {
                List<IChangeSetHandle> handles = stc.activeChangeSetHandles(nodeHash);
                List<ChangeSet> changeSets = stc.fetchLatest(handles);

                CloseChangeSetsOperation op = new CloseChangeSetsOperation(wce.getWorkspace(), changeSets, stc, true,
                        true, false, kind);
                op.run(null);

            }
            // True even when nothing needed closing, which tells callers that conflicts were
            // present and open change sets were handled.
            return true;
        }
        return false;
    }

    /**
     * Closes all active change sets of the entry's head node, tagged with the given operation
     * kind. It does nothing when the head has none.
     */
    private static void closeOpenChangeSets(ComponentEntry wce, HistoricEntry.OperationKind kind,
            ScmTransactionContext stc) throws TeamRepositoryException {
        String currentNodeHash = wce.getHistoryGraphNode();
        HistoryGraphNode gn = stc.fetchHistoryGraphNode(currentNodeHash);
        if (gn.containsActiveChangeSet()) {
            List<IChangeSetHandle> handles = stc.activeChangeSetHandles(currentNodeHash);
            List<ChangeSet> changeSets = stc.fetchLatest(handles);
            CloseChangeSetsOperation op = new CloseChangeSetsOperation(wce.getWorkspace(), changeSets, stc, true, true,
                    false, kind);
            op.run(null);
        }
    }

    /**
     * @return true if a baseline was created. false otherwise.
     */
    private static boolean baselineForReplace(ComponentEntry wce, boolean force, HistoricEntry.OperationKind kind,
            boolean replace, ScmTransactionContext stc) throws TeamRepositoryException {
        // Conflicts are handled first. With conflicts present no baseline is made and false is
        // returned. Without force, handleConflicts throws instead.
        if (!handleConflicts(wce, force, true, kind, stc)) {
            // create a baseline if the entry differs from its basis.
            String currentNodeHash = wce.getHistoryGraphNode();
            // A baseline is needed only when the entry has moved off its basis, which shows as a
            // head hash different from the basis's hash.
            String baseHash = stc.fetchLatest(wce.getBasis()).getHistoryGraphNode();
            if (!baseHash.equals(currentNodeHash)) {
                // Without force, an active change set at the head blocks the backup baseline. With
                // force, the change sets are included in the baseline instead.
                if (!force) {
                    HistoryGraphNode gn = stc.fetchHistoryGraphNode(currentNodeHash);
                    if (gn.containsActiveChangeSet()) {
                        throw ACTIVE_CHANGESETS_PROHIBIT.createException(NLS.bind(
                                Messages.getString("WorkspaceUtils.8"), ComponentUtils.nameTag(wce.getComponent(), stc)), //$NON-NLS-1$
                                wce.getComponent());
                    }
                }
                // The baseline name depends on whether this is a replace or a remove.
                String baselineName = replace ? Messages.getString("WorkspaceUtils.9") : //$NON-NLS-1$
                        Messages.getString("WorkspaceUtils.10"); //$NON-NLS-1$
                // The active change sets of the head are passed into createBaseline, so they are
                // part of the backup.
                BaselineUtils.createBaseline(wce, baselineName, "", true, false, false, new ArrayList<IChangeSet>(stc //$NON-NLS-1$
                        .<ChangeSet>fetchLatest(stc.activeChangeSetHandles(currentNodeHash))), kind, stc);

                return true;
            }
        }
        return false;
    }

    /**
     * Produces ConflictsProhibitOperationException. It is exposed through
     * getConflictExceptionFactory.
     */
    private static final IExceptionFactory CONFLICTS_PROHIBIT = new IExceptionFactory.AbstractExceptionFactory() {

        @Override
        public TeamRepositoryException createException(String message) {
            return new ConflictsProhibitOperationException(message);
        }
    };

    /**
     * Produces ActiveChangeSetsException when a backup baseline without force meets active change
     * sets.
     */
    private static final IExceptionFactory ACTIVE_CHANGESETS_PROHIBIT = new IExceptionFactory.AbstractExceptionFactory() {

        @Override
        public TeamRepositoryException createException(String message) {
            return new ActiveChangeSetsException(message);
        }
    };

    /**
     * Clears the entry's current change set when one is set. The lookup goes through the context,
     * so during a replace it finds the entry as already changed in this transaction.
     */
    public static void unsetCurrentChangeSets(Workspace workspace, IComponentHandle component, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        ComponentEntry e = findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (e != null && e.isSetCurrentChangeSet()) {
            // A new working copy is requested only when the found entry is not already one.
            if (!e.isWorkingCopy()) {
                e = (ComponentEntry) rtc.getWorkingCopy(e);
            }
            e.setCurrentChangeSet(null);
        }
    }

    /**
     * Reports the workspace's components and active change sets. With an expected state,
     * components whose five state counters match are skipped, and components gone since are
     * reported as removed. Readability changes move components in and out of the unreachable
     * lists. A missing workspace gives null.
     */
    public static WorkspaceRefreshResult refresh(IWorkspaceHandle workspaceHandle,
            WorkspaceRefreshParameter expectedState, final List<IComponentHandle> componentFilter,
            boolean calculateContributorState, final ScmTransactionContext rtc) throws TeamRepositoryException {
        if (rtc == null) {
            throw new IllegalArgumentException();
        }
        final WorkspaceRefreshResult result = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshResult();
        Workspace workspace;
        // Only ItemNotFoundException becomes a null result. Other fetch failures propagate.
        try {
            workspace = rtc.fetchLatest(workspaceHandle);
        } catch (ItemNotFoundException e) {
            // workspace not found
            return null;
        }
        // The dependency makes the result depend on the workspace's time.
        rtc.addWorkspaceTimeDependency(workspace);

        final List<IChangeSetHandle> activeToFetch = new ArrayList<IChangeSetHandle>();
        List<IComponentHandle> deletedComponents = new ArrayList<IComponentHandle>();
        final List<IComponentHandle> unreadableComponents = new ArrayList<IComponentHandle>();
        final Set<UUID> componentsVisited = new HashSet<UUID>();
        final Map<UUID, ComponentStateSummary> currentStates;
        Set<UUID> componentsKnown = new HashSet<UUID>();
        // Item id comparators let contains and remove match handles by id regardless of object
        // identity.
        final Set<IComponentHandle> unreadableKnown = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
        final Set<IComponentHandle> unreadableRemoved = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);

        // A null expected state uses the NONE marker, which updateRefreshDataForComponent compares
        // by identity, so every visited component is reported in full.
        if (expectedState == null) {
            currentStates = NONE;
        } else {
            currentStates = new HashMap<UUID, ComponentStateSummary>();

            // Each component the client reports is both an expected summary and a known id. Known
            // ids that are never visited are reported as removed.
            List<ComponentStateSummary> states = expectedState.getCurrentComponents();
            for (ComponentStateSummary state : states) {
                currentStates.put(state.getComponent().getItemId(), state);
                componentsKnown.add(state.getComponent().getItemId());
            }
            unreadableKnown.addAll(expectedState.getUnreachableComponents());
        }

        // With no filter, every entry is visited with its component fetched. An unreadable
        // component is not added to componentsVisited, so a component the client had as current
        // that turns unreadable also shows up as removed.
        if (componentFilter == null) {
            final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            forEachWorkspaceComponentEntry(workspace, true, rtc, new IVisitComponentEntry() {

                public boolean visit(ComponentEntry wce, Component c) throws TeamRepositoryException {
                    // A readable component that the client listed as unreachable moves to
                    // unreachable-removed.
                    if (validator.validateManagedItem(c)) {
                        updateRefreshDataForComponent(rtc, result, activeToFetch, wce, currentStates, componentsVisited);
                        if (unreadableKnown.contains(c)) {
                            unreadableRemoved.add(c);
                        }
                    } else {
                        // A component already known as unreachable is removed from unreadableKnown
                        // and not reported again. Only new ones are added.
                        if (!unreadableKnown.remove(c)) {
                            // not present before
                            unreadableComponents.add(c);
                        }
                    }
                    return true;
                }

            });
            // Known minus visited gives removed components. For example, known {A, B, C} with A
            // and C visited gives B.
            componentsKnown.removeAll(componentsVisited);
            for (UUID left : componentsKnown) {
                deletedComponents.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(left, null));
            }
        } else {
            // With a filter, only the filtered components are looked up. A filtered component
            // without an entry is reported as removed.
            Collection<ComponentEntry> entries = findComponentEntriesForComponentsInWorkspace(workspace,
                    componentFilter, rtc);
            // Keyed by item id, so removing a found component leaves only the missing ones. For
            // example, filter {A, B} with only A present leaves B.
            Map<UUID, IComponentHandle> components = ConfigUtil.tableForItems(componentFilter);
            IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            for (ComponentEntry e : entries) {
                IComponentHandle component = e.getComponent();
                if (!validator.validateManagedItem(rtc.fetchLatest(component))) {
                    if (!unreadableKnown.remove(component)) {
                        // not present before
                        unreadableComponents.add(component);
                    }
                } else {
                    updateRefreshDataForComponent(rtc, result, activeToFetch, e, currentStates, componentsVisited);
                    if (unreadableKnown.contains(component)) {
                        unreadableRemoved.add(component);
                    }
                }
                // Each found component is removed whether readable or not, so unreadable ones are
                // not reported as removed.
                components.remove(component.getItemId());
            }
            deletedComponents.addAll(components.values());
        }
        /*
         * Deleted components are no longer unreachable.
         */

        for (IComponentHandle deleted : deletedComponents) {
            // For example, a client that listed B as unreachable and now sees B removed gets B in
            // unreachable-removed too.
            if (unreadableKnown.contains(deleted)) {
                unreadableRemoved.add(deleted);
            }
        }

        // now that we know which change sets are active, fetch their data
        Map<UUID, IChangeSet> activeChangeSets = ConfigUtil.tableForItems(FetchUtil.fetchAllLatest(activeToFetch, rtc));

        // full state:
        result.setWorkspaceItemId(workspace.getItemId());
        result.setWorkspace(workspace);
        result.getRemovedComponents().addAll(deletedComponents);
        result.getNewUnreachableComponents().addAll(unreadableComponents);
        result.getUnreachableComponentsRemoved().addAll(unreadableRemoved);
        // The active state is one value derived from all active change sets gathered. The client
        // sends it back later as its expected active state.
        long activeState = ConfigUtil.calculateActiveState(activeChangeSets.values());
        result.setActiveState(activeState);

        // No expected state, or the DELTA_PER_INVOCATION marker (compared by identity): the full
        // active change set list is reported, without a delta against the client's state.
        if (expectedState == null || expectedState == IScmService.DELTA_PER_INVOCATION) {
            if (!CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_403)) {
                /*
                 * newer clients only get the handles
                 */
                for (IChangeSet cs : activeChangeSets.values()) {
                    result.getActiveChangeSetHandles().add((IChangeSetHandle) cs.getStateHandle());
                }
            } else {
                result.getActiveChangeSets().addAll(activeChangeSets.values());
            }
            if (calculateContributorState) {
                result.setContributorState(ContributorUtils.getContributorState(expectedState, rtc));
            }
            return result; // fully filtered
        }
        // No change set data is sent when the client's active state matches the current one,
        // unless the client's value is 0. For example, client 42 and server 42 gives no delta,
        // while client 0 always gets one.
        if (expectedState.getActiveState() == 0L || expectedState.getActiveState() != activeState) {
            // create a delta
            Map<UUID, IChangeSetHandle> expectedActiveChangeSets = ConfigUtil.tableForItems(expectedState
                    .getActiveChangeSets());
            createDeltasForChangeSets(activeChangeSets, expectedActiveChangeSets, result.getActiveRemoved(), result
                    .getActiveChangeSets(), result.getActiveChangeSetHandles());
        }

        // The contributor state is added on both the full and the delta paths, when requested.
        if (calculateContributorState) {
            result.setContributorState(ContributorUtils.getContributorState(expectedState, rtc));
        }
        return result;
    }

    /**
     * Sorts expected and actual change sets into removed, full updates and handles. An expected
     * set that is missing now is removed. One with the same state id is skipped. Otherwise the
     * full change set is sent in compatibility mode or when it has at most one change, and a
     * handle is sent in other cases. Actual sets the client never had follow the same split.
     */
    private static void createDeltasForChangeSets(Map<UUID, IChangeSet> actualChangeSets,
            Map<UUID, IChangeSetHandle> expectedChangeSets, List<IChangeSetHandle> removed, List<IChangeSet> updates,
            List<IChangeSetHandle> activeHandles) {
        // The compatibility flag decides whether full change sets are always sent, whatever their
        // size.
        boolean compatibilityMode = CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_403);
        for (Map.Entry<UUID, IChangeSetHandle> e : expectedChangeSets.entrySet()) {
            UUID changeSetId = e.getKey();
            IChangeSetHandle expected = e.getValue();
            IChangeSet actual = actualChangeSets.get(changeSetId);
            // Change sets the client expected but that are no longer active go to removed, using
            // the client's own handle.
            if (actual == null) {
                // gone missing
                removed.add(expected);
            } else if (expected.hasStateId() && expected.sameStateId(actual)) {
                // nothing to do
            } else if (compatibilityMode || actual.changes().size() <= 1) {
                updates.add(actual);
            } else {
                activeHandles.add((IChangeSetHandle) actual.getStateHandle());
            }
        }
        // This removes keys from the caller's map. Only change sets the client did not know
        // remain, and they are treated as new.
        actualChangeSets.keySet().removeAll(expectedChangeSets.keySet());

        // New change sets go through the same size rule, except in compatibility mode where all
        // are sent in full.
        if (compatibilityMode) {
            updates.addAll(actualChangeSets.values());
        } else {
            for (IChangeSet cs : actualChangeSets.values()) {
                if (cs.changes().size() <= 1) {
                    updates.add(cs);
                } else {
                    activeHandles.add((IChangeSetHandle) cs.getStateHandle());
                }
            }
        }

    }

    /**
     * Returns the first flow for the component, matched by item id, or null when the workspace has
     * none. Null arguments are rejected.
     */
    public static ComponentFlow getComponentFlow(Workspace workspace, IComponentHandle component) {
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (component == null) {
            throw new IllegalArgumentException();
        }
        // A linear scan over the workspace's current component flows.
        for (ComponentFlow f : workspace.getCurrentComponentFlows()) {
            if (f.getComponent().sameItemId(component)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Records the component as visited and gathers its active change sets even when the entry is
     * unchanged. The active state and the change set delta therefore cover every readable
     * component. Only a changed entry adds a ComponentInfo and its current port to the result.
     */
    private static void updateRefreshDataForComponent(ScmTransactionContext rtc, WorkspaceRefreshResult result,
            List<IChangeSetHandle> activeToFetch, ComponentEntry wce,
            Map<UUID, ComponentStateSummary> expectedStateMapping, Set<UUID> componentsVisited)
            throws TeamRepositoryException {
        // Recorded first, so refresh never reports a visited component as removed.
        componentsVisited.add(wce.getComponent().getItemId());
        activeToFetch.addAll(HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode()));

        // An identity comparison against the NONE marker. An empty map supplied by a client does
        // not count as no expected state.
        if (expectedStateMapping != NONE) {
            ComponentStateSummary s = expectedStateMapping.get(wce.getComponent().getItemId());
            // All five counters must match for the entry to count as unchanged. A difference in
            // any one of them, for example the lock state, reports the whole component again.
            if (s != null && wce.getChangeHistoryState() == s.getChangeHistoryState()
                    && wce.getConfigurationState() == s.getConfigurationState()
                    && wce.getLockState() == s.getLockState() && wce.getCurrentPatchState() == s.getCurrentPatchState()
                    && wce.getAcceptQueueState() == s.getAcceptQueueState()) {
                /*
                 * unchanged; only record the dependency.
                 */
                rtc.addChangeHistoryTimeDependency(wce);
                return;
            }
        }

        // Changed components, or any component when there is no expected state, get a full info
        // record.
        addComponentInfoToRefreshResult(result, wce, rtc);

        // The current port is included only when one exists.
        ICurrentPatch currentPort = rtc.fetchCurrentPort(wce.getWorkspace(), wce.getComponent());
        if (currentPort != null) {
            result.getCurrentPatches().add(currentPort);
        }
    }

    /**
     * Copies the entry's basis, history, counters, delivery data, current change set and port
     * states into a ComponentInfo. Conflicts are added as item reports when present, and a change
     * history time dependency is recorded.
     */
    private static void addComponentInfoToRefreshResult(WorkspaceRefreshResult result, ComponentEntry wce,
            ScmTransactionContext stc) throws TeamRepositoryException {
        ComponentInfo info = ScmDtoFactory.eINSTANCE.createComponentInfo();
        info.setBasis(wce.getBasis());
        info.setChangehistory(wce.getChangehistory());
        info.setChangeHistoryState(wce.getChangeHistoryState());
        info.setLockState(wce.getLockState());
        info.setComponent(wce.getComponent());
        info.setConfigurationState(wce.getConfigurationState());
        info.setDeliveredBy(wce.getDeliveredBy());
        info.setDeliveryDate(wce.getDeliveryDate());
        // The reported index is one less than the stored one. For example, a freshly added entry
        // with index 1 reports 0.
        info.setIndex(wce.getIndex() - 1);
        info.setCurrentChangeSet(wce.getCurrentChangeSet());

        info.setCurrentPatchState(wce.getCurrentPatchState());
        info.setAcceptQueueState(wce.getAcceptQueueState());
        info.setAcceptQueueSize(wce.getAcceptQueueSize());

        // Conflict reports are built only when the entry has conflicts, and otherwise the list
        // stays empty.
        if (!wce.getConflicts().isEmpty()) {
            Collection<IItemConflictReport> itemConflictReports = ConflictUtils.createItemConflictReports(wce
                    .getConflicts(), wce.getComponent());
            info.getConflicts().addAll(itemConflictReports);
        }
        result.getComponents().add(info);
        // The dependency is recorded for every component whose info is reported.
        stc.addChangeHistoryTimeDependency(wce);
    }

    // marker for "no expected state"
    private static final Map<UUID, ComponentStateSummary> NONE = new HashMap<UUID, ComponentStateSummary>();

    /**
     * Delete a workspace including all its content (open changesets,
     * componentEntries, pending changes)
     * 
     * @param workspaceHandle
     * @param rtc
     * @throws TeamRepositoryException
     * @throws PermissionDeniedException
     */
    public static void deleteWorkspace(final IWorkspaceHandle workspaceHandle, final ScmTransactionContext rtc)
            throws TeamRepositoryException, PermissionDeniedException {
        // Deletion first requires read access to the workspace. The permission message key depends
        // on whether it is a stream, and it names the logged-in contributor and the workspace.
        final Workspace ws = rtc.fetchLatest(workspaceHandle);
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // The check uses the read validator, so a workspace the caller cannot read is never
        // deleted.
        if (!validator.validateManagedItem(ws)) {
            if (ws.isStream()) {
                throw new PermissionDeniedException(NLS.bind(Messages
                        .getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
                        new Object[] { rtc.getLoggedInContributor().getName(), ws.getName() }));
            }
            throw new PermissionDeniedException(NLS.bind(Messages
                    .getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
                    new Object[] { rtc.getLoggedInContributor().getName(), ws.getName() }));
        }

        // For every entry, active change sets are closed, the entry is deleted, then its ports and
        // configuration. The visitor always returns true, so every entry is processed.
        forEachWorkspaceComponentEntry(ws, false, rtc, new WorkspaceUtils.IVisitComponentEntry() {

            public boolean visit(ComponentEntry wce, Component c) throws TeamRepositoryException {
                List<IChangeSetHandle> actives = HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode());
                if (!actives.isEmpty()) {
                    int size = actives.size();
                    // More than 2048 active change sets are fetched in full chunks of 2048 and
                    // then a remainder. For example, 5000 gives [0, 2048), [2048, 4096) and [4096,
                    // 5000), while 4096 gives two chunks and no remainder.
                    if (size > 2048) {
                        List<ChangeSet> allElements = new ArrayList<ChangeSet>(size);
                        int fromIndex = 0;
                        int toIndex = 2048;
                        for (; toIndex <= size; toIndex += 2048) {
                            List<ChangeSet> fetched = rtc.fetchLatest(actives.subList(fromIndex, toIndex));
                            allElements.addAll(fetched);
                            fromIndex = toIndex;
                        }
                        // This runs only when the last full chunk did not end exactly at size.
                        if (fromIndex < size) {
                            List<ChangeSet> fetched = rtc.fetchLatest(actives.subList(fromIndex, size));
                            allElements.addAll(fetched);
                        }
                        (new CloseChangeSetsOperation(workspaceHandle, allElements, rtc, true, true, false,
                                HistoricEntry.OperationKind.CLOSE_CHANGE_SET)).run(null);
                    } else {
                        List<ChangeSet> a = rtc.fetchLatest(actives);
                        CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle, a, rtc, true, true,
                                false, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
                        op.setCheckPorts(false);
                        op.run(null);
                    }
                }
                // The working copy is tagged REMOVE_COMPONENT before deletion, and the
                // configuration is read from it.
                wce = rtc.getWorkingCopy(wce, HistoricEntry.OperationKind.REMOVE_COMPONENT);

                // Captured before the entry is deleted, because the configuration is deleted only
                // at 2087.
                final ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(wce);

                rtc.delete(wce);

                // delete any pending ports and current port
                AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
                // Pending ports are deleted after the entry, using the component id that the
                // deleted working copy still carries.
                helper.deletePendingPorts(workspaceHandle.getItemId(), wce.getComponent().getItemId());
                CurrentPatchHelper currentPortHelper = new CurrentPatchHelper(rtc);
                CurrentPatchHelper.CurrentPortData currentPort = currentPortHelper.fetchCurrentPort(workspaceHandle.getItemId(), wce
                        .getComponent().getItemId());
                if (currentPort != null) {
                    currentPortHelper.deleteCurrentPort(workspaceHandle.getItemId(), wce.getComponent().getItemId());
                    // clear cache
                    rtc.cacheCurrentPort(workspaceHandle, wce.getComponent(), null);
                }

                // The configuration goes last for each entry, after ports were cleared.
                rtc.delete(configHandle);

                return true;
            }
        });
        // Folder-to-baseline map entries are removed after all entries. A stream's post-delete
        // notification is sent before the workspace item itself is deleted.
        FoldersBaselineMapUtility.deleteAllEntries(rtc, ws);
        if (ws.isStream()) {
            ScmChangeEventUtils.notifyPostDeleteStream(rtc, ws);
        }
        rtc.delete(ws);
    }

    /**
     * Gives other code the same factory used here, so its conflict errors are
     * ConflictsProhibitOperationException too.
     */
    public static IExceptionFactory getConflictExceptionFactory() {
        return CONFLICTS_PROHIBIT;
    }

}
