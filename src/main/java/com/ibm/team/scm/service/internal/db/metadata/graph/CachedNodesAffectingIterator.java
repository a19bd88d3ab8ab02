package com.ibm.team.scm.service.internal.db.metadata.graph;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.db.util.InListValueTempTableManager;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Walks the history graph back from a starting hash using only nodes already cached in the
 * mediator, yielding those whose change sets touch the tracked items. The walk stops at the first
 * node missing from the cache.
 */
class CachedNodesAffectingIterator implements Merger.ScmPagedIterator<HistoryGraphNode> {

	private String nextHash = null;
	private Iterator<HistoryGraphNode> iterator = null;
	private final Connection connection;
	private final InListValueTempTableManager tableManager;
	private final Set<UUID> items;
	private final HistoryGraphNodeMediator mediator;
	private final RdbRepositoryDataMediator rdbMediator;

	public CachedNodesAffectingIterator(HistoryGraphNodeMediator mediator, Connection connection,
			String startingNode, IVersionableHandle[] itemHandles, InListValueTempTableManager tableManager,
			IRepositoryDataMediator rdbMediator) {
		this.mediator = mediator;
		this.connection = connection;
		this.tableManager = tableManager;
		this.nextHash = startingNode;
		this.rdbMediator = (RdbRepositoryDataMediator) rdbMediator;
		// Only item ids are kept, so handles for different states of the same item collapse into
		// one entry.
		this.items = new HashSet<UUID>();
		for (IVersionableHandle uuid : itemHandles) {
			this.items.add(uuid.getItemId());
		}
	}

	public String getNextHash() {
		return nextHash;
	}

	/**
	 * Returns a list of HistoryGraphNode objects which are cached in the
	 * {@link HistoryGraphNodeMediator} object. The objects are returned in reverse
	 * order starting with the HistoryGraphNode with the given starting hash, followed
	 * by its ancestor, and so on.
	 *
	 * @param startingHash
	 * @return reverse-ordered list of cached HistoryGraphNodes, starting with the one
	 *         given by startingHash
	 */
	private List<HistoryGraphNode> getCachedNodes(String startingHash) throws TeamRepositoryException {
		// One page holds at most 512 nodes, which bounds the size of the change-set query built
		// from them.
		List<HistoryGraphNode> cachedNodes = new ArrayList<HistoryGraphNode>(512);
		HistoryGraphNode node = mediator.getIfPresent(startingHash, connection);
		while (node != null && cachedNodes.size() < 512) {
			cachedNodes.add(node);
			if (node.getAncestorHash() == null) { // terminate condition: fetched the root node
				break;
			} else { // get node from cache
				node = mediator.getIfPresent(node.getAncestorHash(), connection);
			}
		}
		return cachedNodes;
	}

	private boolean isAffecting(ChangeSet changeSet) {
		for (Iterator<Change> iterator = changeSet.changes().iterator(); iterator.hasNext(); ) {
			Change change = iterator.next();
			if (items.contains(change.item().getItemId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an iterator over those of the given nodes whose change sets affect
	 * the tracked items. Before returning an iterator, it checks
	 * the ChangeSet object of each node, if ChangeSet is cached, it checks whether the
	 * nodes affect the given items or not. Otherwise, it queries the DB to check which
	 * nodes affect the given items and adds them to the current affecting ones.
	 *
	 * @param nodes
	 * @return iterator
	 * @throws TeamRepositoryException
	 */
	private Iterator<HistoryGraphNode> getAffecting(List<HistoryGraphNode> nodes)
	throws TeamRepositoryException {
		List<UUID> toQuery = new ArrayList<UUID>();
		final Set<UUID> affecting = new HashSet<UUID>();
		for (HistoryGraphNode node : nodes) {
			ChangeSet cached = (ChangeSet) rdbMediator.fetchItemIfCached(node.getChangeSetHandle());
			if (cached != null) {
				if (isAffecting(cached)) {
					affecting.add(cached.getItemId());
				}
			} else {
				toQuery.add(node.getChangeSetId());
			}
		}
		if (toQuery.size() > 0) {
			// Change sets missing from the item cache are checked in one query; the results are
			// added to the same affecting set the cached ones filled.
			String query = mediator.getChangesAffectingQuery(toQuery, items, tableManager);
			StatementHandler<Set<UUID>> handler = new StatementHandler<Set<UUID>>(query) {
				@Override
				public void setParameters(PreparedStatement statement) throws SQLException {
					int idx = 1;
					// Without a temp table the item ids are inline parameters that come before the
					// change-set ids, so this order must match the query text.
					if (CachedNodesAffectingIterator.this.tableManager == null) {
						for (UUID itemUUID : CachedNodesAffectingIterator.this.items) {
							statement.setString(idx++, itemUUID.getUuidValue());
						}
					}
					for (UUID changeSetId : toQuery) {
						statement.setString(idx++, changeSetId.getUuidValue());
					}
				}

				@Override
				public Set<UUID> processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
					while (resultSet.next()) {
						affecting.add(UUID.valueOf(resultSet.getString(1)));
					}
					return affecting;
				}
			};
			handler.runWithConnection(connection);
		}

		List<HistoryGraphNode> result = new ArrayList<HistoryGraphNode>(affecting.size());

		// Walks the input list again so the result keeps its newest-first order.
		for (HistoryGraphNode node : nodes) {
			if (affecting.contains(node.getChangeSetId())) {
				result.add(node);
			}
		}

		return result.iterator();
	}

	@Override
	public boolean hasNext(int desiredMax)
	throws TeamRepositoryException {
		if ((this.iterator != null) && this.iterator.hasNext()) {
			return true;
		} else if (nextHash != null) {
			// Pages with no affecting node are skipped, so a caller may see many cached pages read
			// before one result.
			while (nextHash != null) {
				List<HistoryGraphNode> nodes = getCachedNodes(nextHash);
				// An empty page means the next ancestor is not cached; iteration ends there even
				// though history may go further.
				if (nodes.isEmpty()) {
					return false;
				}
				// Worked order: a page covering hashes H5..H1 sets nextHash to the ancestor of H1,
				// so the next page starts just below this one.
				nextHash = nodes.get(nodes.size() - 1).getAncestorHash(); // ancestor of the last node
				this.iterator = getAffecting(nodes);

				if (this.iterator.hasNext()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public void close() throws TeamRepositoryException {
		this.iterator = null;
	}

	@Override
	public HistoryGraphNode next(int desiredMax)
	throws TeamRepositoryException {
		if (!hasNext(desiredMax)) {
			throw new NoSuchElementException();
		}
		if (iterator == null) {
			throw new IllegalStateException();
		}

		return this.iterator.next();
	}

	@Override
	public boolean pageHasNext(int desiredMax)
	throws TeamRepositoryException {
		// Before the first page is loaded this runs the full hasNext; afterwards it reports only
		// what is left in the current page.
		if (iterator == null) {
			return hasNext(desiredMax);
		} else {
			return iterator.hasNext();
		}
	}

}
