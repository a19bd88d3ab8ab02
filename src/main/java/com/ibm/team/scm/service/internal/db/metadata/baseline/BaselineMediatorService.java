/*
 * Wraps a mediator service so that baseline writes keep a per-component counter cache up to date,
 * and so that several save and import paths point a baseline's history at the id of its fetched
 * history graph node. Most overrides cast the item to Baseline, possibly swap it for a rewritten
 * copy through updateGraphNode, call updateCache with the component id and baseline id, and then
 * delegate to the wrapped service. A per-thread data mediator, set through setMediator, is told to
 * drop its cached copy of any rewritten baseline.
 */
package com.ibm.team.scm.service.internal.db.metadata.baseline;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class BaselineMediatorService extends MediatorServiceDelegator {
	/**
	 * A per-component counter that updateCache raises to one past a written baseline id whenever
	 * the counter is lower.
	 */
	private final ITransactionalCache<UUID, AtomicInteger, IServerQueryService> cache;
	private final HistoryGraphNodeMediator hgnMediator;
	/**
	 * Holds this thread's data mediator, used only to invalidate a rewritten baseline; it is empty
	 * unless setMediator was called on this thread.
	 */
	private final ThreadLocal<RdbRepositoryDataMediator> mediator;

	public BaselineMediatorService(ITransactionalCache<UUID, AtomicInteger, IServerQueryService> baselineIdsCache,
			IMediatorService realSvc, HistoryGraphNodeMediator hgnMediator) {
		super(realSvc);
		cache = baselineIdsCache;
		this.hgnMediator = hgnMediator;
		mediator = new ThreadLocal<>();
	}

	@Override
	public void update(Connection conn, Item currentState, Item... newStates) throws TeamRepositoryException {
		// Only the last new state feeds the cache, and the graph node is not checked on this path.
		Baseline b = (Baseline) newStates[newStates.length - 1];
		updateCache(b.getComponent().getItemId(), b.getId());
		super.update(conn, currentState, newStates);
	}

	@Override
	public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent)
			throws TeamRepositoryException {
		// Non-current states leave the cache alone.
		if (isCurrent) {
			Baseline b = (Baseline) newItem;
			updateCache(b.getComponent().getItemId(), b.getId());
		}
		super.updateState(conn, oldItem, newItem, isCurrent);
	}

	@Override
	public void importAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		// Import tolerates a missing graph node and keeps the baseline unchanged.
		Baseline b = (Baseline) auditable;
		b = updateGraphNode(connection, b, true);
		updateCache(b.getComponent().getItemId(), b.getId());
		// The possibly rewritten copy is passed on, not the original auditable.
		super.importAuditableCurrent(connection, b, itemStatus);
	}

	@Override
	public void importNewAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		Baseline b = (Baseline) auditable;
		// Unlike importAuditableCurrent, this path does not check the history handle and passes
		// the auditable on as given.
		updateCache(b.getComponent().getItemId(), b.getId());
		super.importNewAuditableCurrent(connection, auditable, itemStatus);
	}

	@Override
	public void save(Connection conn, Item anItem) throws TeamRepositoryException {
		Baseline b = (Baseline) anItem;
		updateCache(b.getComponent().getItemId(), b.getId());
		super.save(conn, anItem);
	}

	@Override
	public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {
		Baseline b = (Baseline) anItem;
		// For a new save a missing graph node throws, and the copy with its history adjusted is
		// used for the cache key and is the item stored.
		b = updateGraphNode(conn, b, false);
		updateCache(b.getComponent().getItemId(), b.getId());
		super.saveNew(conn, b);
	}

	@Override
	public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
		boolean copied = false;
		// The caller's list is copied only at the first state that needs rewriting, so that list
		// is never modified; unchanged states keep their identity.
		for (int i = statesOfNewItem.size(); i-- != 0;) {
			Baseline b = (Baseline) statesOfNewItem.get(i);
			Baseline updated = updateGraphNode(conn, b, false);
			if (updated == b)
				continue;

			if (!copied) {
				statesOfNewItem = new ArrayList<Item>(statesOfNewItem);
				copied = true;
			}
			statesOfNewItem.set(i, updated);
		}
		// The cache uses the last state, after any rewrite.
		Baseline b = (Baseline) statesOfNewItem.get(statesOfNewItem.size() - 1);
		updateCache(b.getComponent().getItemId(), b.getId());
		super.saveNew(conn, statesOfNewItem);
	}

	@Override
	public void importItem(Connection connection, Item item, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		Baseline b = (Baseline) item;
		// Imported items get their history rewritten, but the counter cache is left alone.
		b = updateGraphNode(connection, b, true);
		super.importItem(connection, b, itemStatus);
	}

	public void setMediator(RdbRepositoryDataMediator mediator) {
		// Passing null clears this thread's value instead of storing null.
		if (mediator == null) {
			this.mediator.remove();
		} else {
			this.mediator.set(mediator);
		}
	}

	private Baseline updateGraphNode(Connection conn, Baseline b, boolean allowMissing) throws TeamRepositoryException {
		HistoryGraphNode node = hgnMediator.fetch(conn,
				Collections.singletonList(b.getHistoryGraphNode())).get(0);
		if (node == null) {
			if (allowMissing)
				return b;
			throw new IllegalStateException();
		}
		// The baseline is copied before its history changes, so the original stays untouched and
		// callers can compare identity to see whether anything changed.
		if (!node.getId().equals(b.getHistory().getItemId())) {
			b = (Baseline) EcoreUtil.copy((EObject) b);
			ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
			chh.setItemId(node.getId());
			b.setHistory(chh);

			if (mediator.get() != null) {
				mediator.get().invalidateCachedItem(b);
			}
		}
		return b;
	}

	private void updateCache(UUID componentId, int baselineId)
			throws TeamRepositoryException, InternalRepositoryException {
		ITransactionStatus currentTransactionStatus = RepositoryDatabase.getCurrentDatabase()
				.getCurrentTransactionStatus();
		// The lookup is retried if the pending cache computation was cancelled. An absent entry is
		// invalidated within the transaction, not computed, so a later read reloads it.
		for (;;) {
			IFutureValue<AtomicInteger> futureValue = cache.getIfPresent(componentId, currentTransactionStatus);
			if (futureValue == null) {
				cache.invalidateInTxn(componentId, currentTransactionStatus);
				return;
			}
			AtomicInteger v;
			try {
				v = futureValue.get();
			} catch (InterruptedException e) {
				throw new InternalRepositoryException(e);
			} catch (CancellationException e) {
				continue;
			}

			int current;
			// A compare-and-set loop raises the counter to baselineId + 1 unless it already covers
			// the id. For example, a cached 5 with baselineId 7 becomes 8, while baselineId 4
			// leaves it at 5 and nothing is replaced.
			for (;;) {
				current = v.get();
				if (current >= baselineId)
					return;
				if (v.compareAndSet(current, baselineId + 1))
					break;
			}
			// Publishes the raised value into the cache for the current transaction.
			cache.replaceInTxn(componentId, v, currentTransactionStatus);
			return;
		}
	}
}
