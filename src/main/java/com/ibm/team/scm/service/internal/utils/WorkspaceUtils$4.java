package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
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
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.WorkspaceComponentPair;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Resolves the component entry handles of one workspace for a set of components, looking first at
 * pending changes in the current transaction, then at the transactional cache lookup, then at the
 * batched cache query. Each component yields at most one handle, and components with no entry
 * yield nothing.
 */
class WorkspaceUtils$4 implements
		IRepositoryRunnable<ArrayList<ComponentEntryHandle>> {
	private final Collection components;
	private final IComponentMetadataProviderManagerService cmpms;
	private final IWorkspaceHandle ws;
	private final IInternalTransactionService internalTxSvc;
	private final IServerQueryService svc;
	private final ITransactionService txnSvc;

	WorkspaceUtils$4(Collection components,
			IComponentMetadataProviderManagerService cmpms,
			IWorkspaceHandle ws, IInternalTransactionService internalTxSvc,
			IServerQueryService svc, ITransactionService txnSvc) {
		this.components = components;
		this.cmpms = cmpms;
		this.ws = ws;
		this.internalTxSvc = internalTxSvc;
		this.svc = svc;
		this.txnSvc = txnSvc;
	}

	public ArrayList<ComponentEntryHandle> run(
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		ArrayList<ComponentEntryHandle> result = new ArrayList(
				this.components.size());
		Map<UUID, ComponentEntry> deletions = new HashMap();
		// The size of components * 4 / 3 keeps the set under the default load factor, so adding
		// every component ID does no rehash; for example 30 components gives a capacity of 40.
		HashSet<UUID> compIds = new HashSet(this.components.size() * 4 / 3);
		for (IComponentHandle ch : (Collection<IComponentHandle>) this.components) {
			compIds.add(ch.getItemId());
		}
		// Pick up entries deleted or written in the current transaction first
		txMediator.visitPendingChanges(new IRepositoryDataMediator.PendingChangesVisitor() {
			public void acceptDelete(IItemHandle handle) {
				if ((handle instanceof ComponentEntryHandle)) {
					ComponentEntryHandle ceh = (ComponentEntryHandle) handle;
					// Only the key matters here; a null value still makes containsKey true, so
					// later stages skip entries deleted in this transaction.
					deletions.put(ceh.getItemId(), null);
				}
			}

			public void acceptState(IItem state, boolean isLatest) {
				if (((state instanceof ComponentEntryHandle)) && (isLatest)) {
					ComponentEntry ceh = (ComponentEntry) state;
					// Removing the component ID here marks it as resolved, so the later cache
					// stages never add a second handle for the same component.
					if ((ceh.getWorkspace().sameItemId(WorkspaceUtils$4.this.ws))
							&& (compIds
									.remove(ceh.getComponent().getItemId()))) {
						result.add(ceh);
					}
				}
			}
		});
		ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) this.cmpms
				.getProviderForPackage("com.ibm.team.scm");
		ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache = scmProvider
				.getWorkspaceToComponentEntriesCache();
		ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache = scmProvider
				.getWorkspaceComponentToComponentEntryCache();
		UUID wsId = this.ws.getItemId();
		RdbRepositoryDataMediator rdb = (RdbRepositoryDataMediator) txMediator;
		ScmFactory factory = ScmFactory.eINSTANCE;
		ITransactionStatus txnStatus = this.internalTxSvc
				.getCurrentTransactionStatus();
		Iterator<UUID> it = compIds.iterator();
		while (it.hasNext()) {
			UUID cmpId = it.next();
			UUID componentEntryHandleId = WorkspaceUtils
					.lookupComponentEntryHandle(wsId, cmpId,
							workspaceToComponentEntriesCache,
							workspaceComponentToComponentEntryCache, txnStatus,
							rdb);
			// A lookup hit settles the component even when its entry was deleted, so it is removed
			// from compIds either way and never reaches the batched query.
			if (componentEntryHandleId != null) {
				it.remove();
				if (!deletions.containsKey(componentEntryHandleId)) {
					ComponentEntryHandle ceh = factory
							.createComponentEntryHandle();

					ceh.setItemId(componentEntryHandleId);
					result.add(ceh);
				}
			}
		}
		HashSet<WorkspaceComponentPair> missing = new HashSet(
				compIds.size() * 4 / 3);
		for (UUID cmpId : compIds) {
			missing.add(new WorkspaceComponentPair(wsId, cmpId));
		}
		// Query the cache repeatedly; cancelled lookups stay in the set and are retried
		while (!missing.isEmpty()) {
			// The futures are paired with missing by iteration order, so this relies on get
			// returning one future per pair in the same order as iterating the set that was passed
			// in.
			List<Future<UUID>> cmps = workspaceComponentToComponentEntryCache.get(missing,
					new CacheQueryContext(this.svc, this.txnSvc), txnStatus);
			Iterator<WorkspaceComponentPair> it1 = missing.iterator();
			for (Future<UUID> f : cmps) {
				// Advances in step with the futures so that it1.remove() drops the pair that
				// matches this future.
				it1.next();
				try {
					UUID id = f.get();
					// Removal comes only after get succeeds, so a pair whose future was cancelled
					// stays in missing and is queried again on the next pass of the while loop.
					it1.remove();
					// A null ID means the cache found no entry for the pair; that pair is dropped
					// and no handle is added.
					if ((id != null) && (!deletions.containsKey(id))) {
						ComponentEntryHandle ceh = factory
								.createComponentEntryHandle();

						ceh.setItemId(id);
						result.add(ceh);
					}
				} catch (CancellationException localCancellationException) {
				} catch (InterruptedException e) {
					throw new TeamRepositoryException(e);
				} catch (ExecutionException e) {
					// Unwraps the failure so that callers see the original
					// TeamRepositoryException, RuntimeException or Error; any other checked cause
					// is wrapped, since run may declare only TeamRepositoryException.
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
}
