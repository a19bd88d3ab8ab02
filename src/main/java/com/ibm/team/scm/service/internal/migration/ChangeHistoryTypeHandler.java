/*
 * Migrates ChangeHistory items into chains of HistoryGraphNode records. Each node holds a change
 * set id, an optional active state id, the hash of its ancestor node and a rank one above that
 * ancestor. handle migrates one history in its own transaction: it defers the history until its
 * predecessor is mapped, then chains nodes for the recent entries onto the predecessor's node. It
 * reuses a stored node for the tip, saves the rest and records the mapping. handleLiveEra and
 * migrateEras build such chains for eras whose change sets have active states.
 * onPreTransactionComplete wraps the base class's deferred-item processing with statistics marks.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.compare.Era;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChangeHistoryTypeHandler extends AbstractScmTypeHandler<ChangeHistory>
{
	public ChangeHistoryTypeHandler()
	{
		super();
	}

	public ChangeHistoryTypeHandler(IAbstractScmService serviceProvider)
			throws TeamRepositoryException
	{
		super(serviceProvider);
	}

	/**
	 * @param era
	 * @param activeStateIds
	 * @param liveNodes
	 * @throws TeamRepositoryException
	 */
	public HistoryGraphNode handleLiveEra(	final ChangeHistory era,
											final Map<UUID, UUID> activeStateIds,
											final List<HistoryGraphNode> liveNodes)
	throws TeamRepositoryException
	{
		//
		// runs in a separate transaction
		//
		final ScmHistoryMigrationHelper helper = getHelper();
		return (HistoryGraphNode)helper.getTransactionService().runInTransaction(false,
				new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException
					{
						RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
						Connection connection = mediator.getTxConnection();

						HistoryMigrationMediator.MigrationInfo info = getMigrationInfo(era.getComponent());
						//
						// check if previous is migrated
						//
						String ancestorHash = null;
						HistoryGraphNode hgn = null;
						ChangeHistoryHandle previous = era.getPrevious();
						if (previous != null)
						{
							ancestorHash = helper.getGraphNodeHash(connection,
									info,
									previous);

							if (ancestorHash == null)
							{
								// Unlike handle, which defers, this path requires the previous era
								// to be migrated already and fails otherwise.
								throw new IllegalArgumentException();
							}
							hgn = helper.fetchGraphNode(connection,
									ancestorHash);

						}
						List<HistoryGraphNode> toSave = new ArrayList<HistoryGraphNode>(era.getRecentEntries().size());
						Iterator<ChangeHistoryEntry> iterator = era.getRecentEntries().iterator();
						while (iterator.hasNext())
						{
							ChangeHistoryEntry entry = iterator.next();
							UUID changeSetId = entry.getChangeSet().getItemId();
							// An empty map skips the lookup; entries without an active state get
							// null.
							UUID changeSetStateId = activeStateIds.size() > 0
							? activeStateIds.get(changeSetId)
									: null;
							hgn = newGraphNode(changeSetId,
									changeSetStateId,
									null,
									hgn);
							// Nodes with an active state are handed back through liveNodes for the
							// caller and are not saved here. They still serve as ancestors for the
							// following nodes in the chain.
							if (changeSetStateId != null)
							{
								liveNodes.add(hgn);
							}
							else
							{
								toSave.add(hgn);
							}
						}
						// If every node went to liveNodes, nothing is saved and the returned tip
						// is an unsaved node.
						if (toSave.size() > 0)
						{
							helper.saveGraphNodes(connection, toSave);
							// When the last node was saved, it is fetched again after saving so the
							// returned node is the stored one.
							if (toSave.get(toSave.size() - 1) == hgn)
							{
								hgn = helper.fetchGraphNode(connection,
										hgn.getHashIdentifier());
							}
							//
							// save the above object
							//
							helper.saveUpdates();
						}
						// With no recent entries this is the previous era's node, or null when
						// there is no previous era.
						return hgn;
					}
				});
	}

	/**
	 * @param eras
	 * @param ancestorHash
	 * @param numActiveChanges
	 * @return list of history graph nodes
	 * @throws TeamRepositoryException
	 */
	public List<HistoryGraphNode>
	migrateEras(List<Era> eras,
			String ancestorHash/* may be null */,
			int numActiveChanges)
	throws TeamRepositoryException {
		// Without an ancestor the first node gets rank 0 and no ancestor hash.
		HistoryGraphNode hgn = null;
		if (ancestorHash != null)
		{
			hgn = getHelper().fetchGraphNode(ancestorHash);
		}
		List<HistoryGraphNode> results = new ArrayList<HistoryGraphNode>();

		//
		// walk in order of creation
		//
		eras = new LinkedList<Era>(eras);
		// The reverse works on a copy, so the caller's list keeps its order.
		Collections.reverse(eras);

		//
		// assign UUIDs to active change sets
		//
		int numErasRemaining = eras.size();
		for (Era era : eras)
		{
			--numErasRemaining;
			int numEntriesRemaining = era.getEntries().size();
			//
			// walk entries in order of creation
			//
			Iterator<ChangeHistoryEntry> iterator = era.getEntries().iterator();
			while (iterator.hasNext())
			{
				--numEntriesRemaining;

				ChangeHistoryEntry entry = iterator.next();
				UUID changeSetStateId = null;
				// Only the last numActiveChanges entries of the final era get fresh state ids.
				// Example: a final era with 5 entries and numActiveChanges 2 counts down 4,3,2,1,0
				// after the decrement, so only the last two entries qualify.
				if (numErasRemaining == 0
						&& numEntriesRemaining < numActiveChanges)
				{
					changeSetStateId = UUID.generate();
				}
				//
				// assign the migrated change history item ID if this is the
				// oldest change set entry in the era
				//
				UUID id = iterator.hasNext() ? null : era.getItemId();
				hgn = newGraphNode(entry.getChangeSet().getItemId(),
						changeSetStateId,
						id,
						hgn);
				// Inserting at the front leaves the result newest first, the reverse of
				// construction order. None of these nodes is saved here.
				results.add(0, hgn);
			}
		}
		return results;
	}

	private HistoryGraphNode newGraphNode(	UUID changeSetId,
			UUID activeState,
			UUID nodeId,
			HistoryGraphNode ancestorNode)
	throws TeamRepositoryException
	{
		// Example: an ancestor of rank 3 gives rank 4 and records the ancestor's hash.
		String ancestor = ancestorNode != null
		? ancestorNode.getHashIdentifier()
				: null;
		long rank = ancestorNode != null ? ancestorNode.getRank() + 1 : 0;

		if (nodeId == null)
		{
			return new HistoryGraphNode(changeSetId, activeState, ancestor, rank);
		}
		return new HistoryGraphNode(nodeId,
				changeSetId,
				activeState,
				ancestor,
				rank);
	}

	@Override
	public void handle(	final ChangeHistory changeHistory,
			Version migratingFromVersion,
			boolean isCurrentState)
	throws TeamRepositoryException
	{
		// Statistics are marked before and after the transaction, and the history is counted only
		// once the transaction call returns.
		statsDone(STATS_MIGRATION_SERVICE);
		//
		// runs in a separate transaction
		//
		IInternalTransactionService transactionService = getHelper().getTransactionService();
		transactionService.runInTransaction(false,
				new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException
					{
						RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
						handle(mediator.getTxConnection(), changeHistory);
						return null;
					}
				});
		statsDone(ScmMigrationStats.KIND_CHANGE_HISTORY);
		statsCount(ScmMigrationStats.KIND_CHANGE_HISTORY);
	}

	private void handle(Connection connection, ChangeHistory changeHistory)
	throws TeamRepositoryException
	{
		ScmHistoryMigrationHelper helper = getHelper();

		//
		// check if previous is migrated
		//
		HistoryMigrationMediator.MigrationInfo info = getMigrationInfo(changeHistory.getComponent());
		// A non-null hash means this history already has a mapping, so its item id is not given to
		// a new node below.
		String migratedHash = helper.getGraphNodeHash(connection,
				info,
				changeHistory);
		String ancestorHash = null;
		HistoryGraphNode hgn = null;
		ChangeHistoryHandle previous = changeHistory.getPrevious();
		if (previous != null)
		{
			ancestorHash = helper.getGraphNodeHash(connection, info, previous);
			if (ancestorHash == null)
			{
				//
				// previous is not migrated yet, defer this history
				//
				statsDone(ScmMigrationStats.KIND_CHANGE_HISTORY);
				// Deferral records the dependency on previous; the base onPreTransactionComplete
				// retries the history once deferred work is drained.
				defer(changeHistory, previous);
				return;
			} // if

			hgn = helper.fetchGraphNode(connection,
					ancestorHash);
		} // if

		List<HistoryGraphNode> toSave = new ArrayList<HistoryGraphNode>(changeHistory.getRecentEntries().size());
		Map<UUID, UUID> activeStateIds = helper.getActiveStateIds(changeHistory);

		for (Iterator<ChangeHistoryEntry> iterator = changeHistory.getRecentEntries().iterator(); iterator.hasNext();)
		{
			ChangeHistoryEntry entry = iterator.next();
			UUID changeSetId = entry.getChangeSet().getItemId();
			UUID changeSetStateId = activeStateIds.size() > 0
			? activeStateIds.get(changeSetId)
					: null;
			// Only the newest node of the chain, and only on a first migration, takes the
			// ChangeHistory's own item id.
			UUID nodeId = !iterator.hasNext() && migratedHash == null
			? changeHistory.getItemId()
					: null;
			hgn = newGraphNode(changeSetId, changeSetStateId, nodeId, hgn);
			toSave.add(hgn);
		} // for

		if (toSave.size() > 0)
		{
			//
			// reuse an existing history graph node for the latest change set
			// in this sub-history
			//
			HistoryGraphNode existing = helper.fetchGraphNode(connection,
					hgn.getHashIdentifier());
			// The stored node replaces the new tip in toSave and in hgn, so the recorded mapping
			// points at the stored node.
			if (existing != null)
			{
				hgn = existing;
				toSave.remove(toSave.size() - 1);
				toSave.add(hgn);
			}
			helper.saveGraphNodes(connection, toSave);
		} // if
		//
		// record the fact that we have migrated the ChangeHistory and include
		// the migrated history graph node
		//
		info.recordChangeHistoryMapping(changeHistory, hgn);
		// If there were no recent entries, the mapping records the predecessor's node, or null
		// when there is none.
		processed(changeHistory);
	}

	@Override
	public void onPreTransactionComplete() throws TeamRepositoryException
	{
		// The service mark comes before the deferred processing in the base class, and the table
		// mark after it.
		statsDone(STATS_MIGRATION_SERVICE);

		super.onPreTransactionComplete();

		statsDone(STATS_MIGRATION_TABLE);
	}

	/**
	 * Forwards the failure to the helper. A lookup error is printed rather than thrown because
	 * this method declares no exceptions.
	 */
	public void onTransactionFailed()
	{
		try
		{
			ScmHistoryMigrationHelper helper = getHelper();
			if (helper != null)
			{
				helper.onTransactionFailed();
			} // if
		} // try
		catch (TeamRepositoryException e)
		{
			e.printStackTrace();
		} // catch
	}
}
