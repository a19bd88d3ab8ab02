package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 *         Utility to batch and optimise the conversion of ChangeSetHandles to
 *         ChangeSets and also macro operations on HistoricEntries such as
 *         the calculation of ChangeSets that a HistoricEntry adds to a
 *         component
 */
@SuppressWarnings("unchecked")
public class HistoricEntryUtils
{
	public static class MapEntry<K, V> implements Map.Entry
	{
		private final K key;
		private final V value;

		public MapEntry(K key, V value)
		{
			this.key = key;
			this.value = value;
		}

		public K getKey()
		{
			return this.key;
		}

		public V getValue()
		{
			return this.value;
		}

		/** Unsupported */
		public Object setValue(Object object)
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Class that collects historic entries.
	 * For each change set it records the initial historic
	 * entry that inserted the change set into the current
	 * layer.
	 */
	public static class HistoryEntryCollector
	{
		private Map<UUID, Object> map;
		private int size;
		private Merger.ScmIterator<HistoricEntry> iterator;
		private HistoricEntryAddedChangeSetIterator addedChangeSetsInterator;
		private boolean continueIterating;
		private HistoricEntry previous;

		public HistoryEntryCollector()
		{
			map = new HashMap<UUID, Object>();
			size = 0;
			iterator = null;
			addedChangeSetsInterator = null;
			continueIterating = true;
		}

		/**
		 * Returns the number of entries in the collector
		 * @return int
		 */
		public int size()
		{
			return size;
		}

		public void put(IChangeSetHandle changeSet, HistoricEntry historicEntry)
		{
			ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
			entry.setChangeSet((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(changeSet.getItemId(), null));
			entry.setCreatedBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
					historicEntry.getContributorId(), null));
			entry.setCreationDate(new Timestamp(historicEntry.getDate()));
			put(changeSet, entry);
		}

		public void put(UUID changeSetId, HistoricEntry historicEntry)
		{
			IChangeSetHandle handle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(changeSetId, null);
			ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
			entry.setChangeSet(handle);
			entry.setCreatedBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
					historicEntry.getContributorId(), null));
			entry.setCreationDate(new Timestamp(historicEntry.getDate()));
			put(handle, entry);
		}

		/**
		 * Puts a ChangeHistoryEntry into the collector
		 * @param changeSet
		 * @param entry
		 */
		public void put(IChangeSetHandle changeSet, ChangeHistoryEntry entry)
		{
			UUID id = changeSet.getItemId();
			// A key holds either one ChangeHistoryEntry or a list of them once the same change set
			// is put twice, which saves a list per change set in the common single-entry case.
			Object existing = map.get(id);
			if (existing == null)
			{
				map.put(id, entry);
			}
			else
			{
				if (existing instanceof ChangeHistoryEntry)
				{
					List<ChangeHistoryEntry> list = new LinkedList<ChangeHistoryEntry>();
					list.add((ChangeHistoryEntry) existing);
					list.add(entry);
					map.put(id, list);
				}
				else
				{
					((List<ChangeHistoryEntry>) existing).add(entry);
				}
			}
			// Size counts entries, not distinct change sets, so a change set put twice counts as
			// two.
			++size;
		}

		/**
		 * Removes a change set handle from the map and reduces the collection size by 1
		 * and returns ChangeHistoryEntry for the change set if it had been added to the 
		 * collector.
		 * @param changeSet
		 * @return ChangeHistoryEntry
		 */
		public ChangeHistoryEntry remove(IChangeSetHandle changeSet)
		{
			UUID id = changeSet.getItemId();
			Object existing = map.get(id);
			ChangeHistoryEntry result = null;
			if (existing instanceof ChangeHistoryEntry)
			{
				map.remove(id);
				result = (ChangeHistoryEntry) existing;
			}
			else
				if (existing != null)
				{
					List<ChangeHistoryEntry> entryList = (List<ChangeHistoryEntry>) existing;
					if (entryList.size() > 2)
					{
						result = entryList.remove(0);
					}
					else
					{
						result = entryList.get(0);
						map.put(id, entryList.get(1));
					}
				}
			// Size drops even when the change set was absent, so callers should only remove
			// handles they know were put.
			--size;
			return result;
		}

		/**
		 * Tests whether the collector contains a change set
		 * @param cs
		 * @return boolean
		 */
		public boolean containsKey(IChangeSetHandle cs)
		{
			if (cs == null)
			{
				return false;
			}
			return map.containsKey(cs.getItemId());
		}

		/**
		 * Sets the iterator of HistoricEntries from which the historic provenance of
		 * the change sets was discovered.
		 * @param historicEntryIterator
		 */
		public void setHistoricEntryIterator(Merger.ScmIterator<HistoricEntry> historicEntryIterator)
		{
			this.iterator = historicEntryIterator;
		}

		/**
		 * Returns an iterator of HistoricEntries from which the historic provenance of
		 * the change sets was discovered.
		 * @return Merger.ScmIterator<HistoricEntry>
		 */
		public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator()
		{
			return iterator;
		}

		/**
		 * Closes the iterator of historic entries so that database resources can be 
		 * released.
		 * @throws TeamRepositoryException
		 */
		public void closeIterator() throws TeamRepositoryException
		{
			if (iterator != null)
			{
				iterator.close();
			}
		}

		/**
		 * Checks whether the collection contains all of the
		 * change sets in the list.  If this method returns false then
		 * the caller will need to use a different method to retrieve
		 * the historic provenance of the missing change sets.
		 * @param changeSetHandles
		 * @return boolean
		 */
		public boolean containsAll(List<IChangeSetHandle> changeSetHandles)
		{
			for (IChangeSetHandle handle : changeSetHandles)
			{
				if (!map.containsKey(handle.getItemId()))
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * Closes the iterator and clears the collector
		 * Clear should always be called after the collector
		 * has been used because it will release database
		 * resources and connections.
		 * @throws TeamRepositoryException
		 */
		public void clear() throws TeamRepositoryException
		{
			/* Close the iterator to release resources */
			closeIterator();
			iterator = null;
			map = new HashMap<UUID, Object>();
			size = 0;
			// Dropping the pending added-change-set iterator and the previous entry keeps the next
			// use from resuming a walk over a different component.
			addedChangeSetsInterator = null;
			previous = null;
		}

		public void setContinueIterating(boolean continueIterating)
		{
			this.continueIterating = continueIterating;
		}

		public boolean isContinueIterating()
		{
			return continueIterating;
		}

		public HistoricEntryAddedChangeSetIterator getAddedChangeSetIterator()
		{
			return addedChangeSetsInterator;
		}

		public void setAddedChangeSetIterator(HistoricEntryAddedChangeSetIterator addedChangeSetsIterator)
		{
			this.addedChangeSetsInterator = addedChangeSetsIterator;
		}

		public void setPrevious(HistoricEntry previous)
		{
			this.previous = previous;
		}

		public HistoricEntry getPrevious()
		{
			return previous;
		}
	}

	/**
	 * Iterator over the change sets added to a component
	 * between two consecutive historic entries
	 */
	private static class HistoricEntryAddedChangeSetIterator
	{
		private final HistoricEntry next;
		private final HistoricEntry previous;
		private List<ChangeSetHandle> addedChangeSets;
		private int index;

		/**
		 * Added change sets are the outgoing ones when comparing the previous entry's graph node
		 * against the next one's, computed eagerly here.
		 */
		private HistoricEntryAddedChangeSetIterator(ScmTransactionContext rtc, HistoricEntry next, HistoricEntry previous) throws TeamRepositoryException
		{
			this.next = next;
			this.previous = previous;
			LocalComponentData previousData = new LocalComponentData(previous.getGraphNodeId(), null, rtc);
			LocalComponentData nextData = new LocalComponentData(next.getGraphNodeId(), null, rtc);
			ChangeHistoryComparisonResult comparisonResult = new ChangeHistoryComparisonResult();
			comparisonResult.populate(previousData, nextData, 0);
			addedChangeSets = comparisonResult.getOutgoingChangeSets();
			index = 0;
		}

		public boolean hasNext()
		{
			if (index < addedChangeSets.size())
			{
				return true;
			}
			return false;
		}

		public HistoricEntry getNext()
		{
			return next;
		}

		public HistoricEntry getPrevious()
		{
			return previous;
		}

		public IChangeSetHandle nextChangeSet()
		{
			if (!hasNext())
			{
				throw new IllegalStateException();
			}
			return addedChangeSets.get(index++);
		}
	}

	/**
	 * Generates a list of ChangeHistoryEntrys from a list of ChangeSetHandles
	 * Uses the collector object to reduce the number of database queries by
	 * scanning the HistoricEntrys and determining whether the missing ones are
	 * present.
	 * @param historyCollector
	 * @param changeSetHandles
	 * @param eraStartNode
	 * @param componentEntry
	 * @param rtc
	 * @return List<ChangeHistoryEntry>
	 * @throws TeamRepositoryException
	 */
	public static List<ChangeHistoryEntry> createHistoryEntries(HistoryEntryCollector historyCollector,
			List<IChangeSetHandle> changeSetHandles, HistoryGraphNode eraStartNode, ComponentEntry componentEntry,
			ScmTransactionContext rtc) throws TeamRepositoryException
	{
		if (changeSetHandles.isEmpty())
		{
			return Collections.emptyList();
		}
		List<ChangeHistoryEntry> results = new ArrayList<ChangeHistoryEntry>(changeSetHandles.size());
		if (componentEntry == null)
		{
			/*In this situation we have no locality information so we must fall back 
			 * to the simple implementation which queries the database in batch and then
			 * an in memory sort to restore the ordering of the batched query.
			 */
			List<ChangeSet> changeSets = rtc.fetchLatest(changeSetHandles);
			for (ChangeSet cs : changeSets)
			{
				ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
				entry.setChangeSet((IChangeSetHandle) cs.getItemHandle());
				entry.setCreatedBy(cs.getAuthor());
				entry.setCreationDate(cs.getLastUpdatedDate());
				results.add(entry);
			}
			return results;
		}
		/* Get the historic provenance of each change set from the collector */
		getHistoricEntriesForChangeSets(historyCollector, changeSetHandles, componentEntry, eraStartNode, rtc);
		if (!historyCollector.containsAll(changeSetHandles))
		{
			/* If any entries are missing in the historyCollector then we will use
			 * a migration specific method for calculating the change history entries
			 */
			Set<UUID> migratedChangeSets = new HashSet<UUID>();
			for (IChangeSetHandle cs : changeSetHandles)
			{
				if (!historyCollector.containsKey(cs))
				{
					migratedChangeSets.add(cs.getItemId());
				}
			}
			addMigratedHistoryEntries(historyCollector, migratedChangeSets, componentEntry, rtc);
		}
		for (IChangeSetHandle cs : changeSetHandles)
		{
			ChangeHistoryEntry entry = historyCollector.remove(cs);
			if (entry == null)
			{
				ChangeSet changeSet = rtc.fetchLatest(cs);
				entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
				entry.setChangeSet((IChangeSetHandle) changeSet.getItemHandle());
				entry.setCreatedBy(changeSet.getAuthor());
				entry.setCreationDate(changeSet.getLastUpdatedDate());
			}
			results.add(entry);
		}
		return results;
	}

	/**
	 * Change sets with one candidate entry are taken directly; those with several are grouped by
	 * graph node hash and kept only where that node is reachable from the component entry's node.
	 */
	private static void addMigratedHistoryEntries(HistoryEntryCollector collector, Set<UUID> changeSetIds,
			ComponentEntry ce, ScmTransactionContext rtc) throws TeamRepositoryException
	{

		/* Get the historic entry and graph node id that inserted each 
		 * of these change sets a potentially ambiguous list of mappings.
		 */
		Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>> historyEntries =
				rtc.getScmMediator().getMigratedChangeHistoryEntries(changeSetIds);
		Map<String, List<ChangeHistoryEntry>> ambiguousEras = new HashMap<String, List<ChangeHistoryEntry>>();

		for (UUID csId : historyEntries.keySet())
		{
			List<Map.Entry<String, ChangeHistoryEntry>> entries = historyEntries.get(csId);
			/* We have found the first entry for the change set
			 * so add it to the collection
			 */
			if (entries.size() == 1)
			{
				ChangeHistoryEntry entry = entries.get(0).getValue();
				collector.put(entry.getChangeSet(), entry);
			}
			else
			{
				/* We need to resolve the ambiguity using the graph node 
				 * data from the component.
				 */
				for (Map.Entry<String, ChangeHistoryEntry> mapEntry : entries)
				{
					List<ChangeHistoryEntry> list = ambiguousEras.get(mapEntry.getKey());
					if (list == null)
					{
						list = new ArrayList<ChangeHistoryEntry>();
						ambiguousEras.put(mapEntry.getKey(), list);
					}
					list.add(mapEntry.getValue());
				}
			}
		}

		if (ambiguousEras.isEmpty())
			return;

		/* Filter out entries which were inserted before the current era */
		List<String> hashes = filterGraphNodes(ce, ambiguousEras.keySet(), rtc);
		for (String hash : hashes)
		{
			List<ChangeHistoryEntry> entries = ambiguousEras.get(hash);
			for (ChangeHistoryEntry entry : entries)
			{
				collector.put(entry.getChangeSet(), entry);
			}
		}
	}

	/**
	 * Uses the collector to obtain the HistoricEntrys that inserted change sets
	 * into the history of the current component entry.
	 * @param collector
	 * @param changeSetHandles
	 * @param ce
	 * @param startingNode
	 * @param rtc
	 * @throws TeamRepositoryException
	 */
	private static void getHistoricEntriesForChangeSets(HistoryEntryCollector collector,
			List<IChangeSetHandle> changeSetHandles, ComponentEntry ce, HistoryGraphNode startingNode,
			ScmTransactionContext rtc) throws TeamRepositoryException
	{
		/* Get all change set ids that are not in the collector */
		Set<UUID> remaining = new HashSet<UUID>();
		for (IChangeSetHandle handle : changeSetHandles)
		{
			if (!collector.containsKey(handle))
			{
				remaining.add(handle.getItemId());
			}
		}

		if (remaining.isEmpty())
		{
			return;
		}

		HistoricEntryAddedChangeSetIterator addedChangeSetsIterator = collector.getAddedChangeSetIterator();
		if (addedChangeSetsIterator != null)
		{
			/* There is a change sets iterator from the previous call to this method. */
			while (remaining.size() > 0 && addedChangeSetsIterator.hasNext())
			{
				IChangeSetHandle changeSet = addedChangeSetsIterator.nextChangeSet();
				remaining.remove(changeSet.getItemId());
				// Change sets left over from the last round are credited to the older entry of the
				// pair, matching how they were recorded when the iterator was built.
				collector.put(changeSet, addedChangeSetsIterator.getPrevious());
			}
			if (remaining.isEmpty())
			{
				return;
			}
		}

		// Cleared here and reinstated below only if the newest pair still has unconsumed change
		// sets.
		collector.setAddedChangeSetIterator(null);

		/* First pass will iterate over each history entry and
		 * how it differs from the previous one to calculate the
		 * change sets that it added
		 */
		Merger.ScmIterator<HistoricEntry> historicEntryIterator = collector.getHistoricEntryIterator();

		if (historicEntryIterator == null)
		{
			historicEntryIterator = getEntriesAffectingNode(ce, startingNode, rtc);
			collector.setHistoricEntryIterator(historicEntryIterator);
		}

		HistoricEntry previous = collector.getPrevious();
		// The historic entry iterator and the previous entry persist in the collector, so repeated
		// calls continue the same descending walk instead of restarting it.
		while (collector.isContinueIterating() && remaining.size() > 0 && historicEntryIterator.hasNext(2048))
		{
			HistoricEntry next = historicEntryIterator.next(1);
			/* Stop iterating altogether once this fixed graph node is reached */
			if (next.getGraphNodeId().equals(HistoricEntry.DELETED_HASH)) {
				collector.setContinueIterating(false);
				break;
			}
			// The first entry has nothing to compare against, so only consecutive pairs yield
			// added change sets.
			if (previous != null)
			{
				addedChangeSetsIterator = new HistoricEntryAddedChangeSetIterator(rtc, next, previous);
				/* Check if any change sets were added in this 
				 * historic entry and update ChangeHistoryEntry
				 */
				while (remaining.size() > 0 && addedChangeSetsIterator.hasNext())
				{
					IChangeSetHandle changeSet = addedChangeSetsIterator.nextChangeSet();
					remaining.remove(changeSet.getItemId());
					collector.put(changeSet, addedChangeSetsIterator.getPrevious());
					if (remaining.isEmpty())
					{
						break;
					}
				}
			}
			previous = next;
		}
		collector.setPrevious(previous);

		if (addedChangeSetsIterator != null && addedChangeSetsIterator.hasNext())
		{
			/* If there are still change sets we will 
			 * retrieve them in the next round
			 */
			collector.setAddedChangeSetIterator(addedChangeSetsIterator);
		}

		/* After examining all of the change sets we are still missing
		 * change sets so we are now going to check the history graph 
		 * to determine if the remaining change sets are in the current 
		 * graph. These change sets will be associated with the 
		 * last historic entry from a ChangeHistoryIterator
		 */
		if (previous != null && remaining.size() > 0)
		{
			/* We have historic entries and can tell what the leading
			 * histoy graph node is.
			 */
			HistoryGraphNode previousNode = rtc.fetchHistoryGraphNode(previous.getGraphNodeId());
			Merger.ScmIterator<HistoryGraphNode> nodeIterator = null;

			// A lower rank than the starting node means the walk passed below the era start, so
			// the chain is walked from the last entry instead of from the start node.
			if (previousNode.getRank() < startingNode.getRank())
			{
				/* We have run off the locality information so we must iterate 
				 * over the entire graph chain until we find the rest of the
				 * change sets
				 */
				nodeIterator = rtc.getHistoryGraphNodeIterator(previous.getGraphNodeId());
			}
			else
			{
				/* Iterate from the head to the last historic entry which does not 
				 * affect the current starting node
				 */
				nodeIterator = rtc.getHistoryGraphNodeIterator(startingNode.getHashIdentifier());
			}
			try
			{
				while(!remaining.isEmpty() && nodeIterator.hasNext(2048))
				{
					/* Only one node so no need to pre-fetch */
					HistoryGraphNode node = nodeIterator.next(1);
					remaining.remove(node.getChangeSetId());
					// Every node's change set is put, even ones not requested, so the collector
					// may hold extra entries that later calls can reuse.
					collector.put(node.getChangeSetId(), previous);
				}
			}
			finally
			{
				nodeIterator.close();
			}
		}
	}

	/**
	 * Lazily built without synchronization; concurrent first calls may each build the set, but
	 * they build equal contents.
	 */
	private static Set<HistoricEntry.OperationKind> operationKinds = null;

	/**
	 *
	 * @return Returns the list of operation kinds that
	 * may introduce new change sets into the component.
	 */
	private static Set<HistoricEntry.OperationKind> getOperationKinds()
	{
		if (operationKinds == null)
		{
			operationKinds = new HashSet<HistoricEntry.OperationKind>();
			operationKinds.addAll(Arrays.asList(HistoricEntry.OperationKind.values()));
			operationKinds.remove(HistoricEntry.OperationKind.CREATE_BASELINE);
			operationKinds.remove(HistoricEntry.OperationKind.COMMIT);
			operationKinds.remove(HistoricEntry.OperationKind.CREATE_BASELINE_SET);
		}
		return operationKinds;
	}

	/**
	 *
	 * @param ce
	 * @param node
	 * @param rtc
	 * @return Returns an iterator of historic entries with descending index order that
	 * are in the history of the ComponentEntry up to or including the first operation
	 * that misses a change set.
	 * @throws TeamRepositoryException
	 */
	private static Merger.ScmIterator<HistoricEntry> getEntriesAffectingNode(ComponentEntry ce, HistoryGraphNode node, ScmTransactionContext rtc)
			throws TeamRepositoryException
	{
		IWorkspaceHandle workspace = ce.getWorkspace();
		IComponentHandle component = ce.getComponent();
		Set<HistoricEntry.OperationKind> kinds = getOperationKinds();
		if (ce.getHistoryGraphNode().equals(node.getHashIdentifier()))
		{
			return getIteratorFromComponentEntry(ce, kinds, rtc);
		}

		Map.Entry<Long, String> firstEntry = rtc.getScmMediator().findFirstEntryFromNode(ce, node);
		if (firstEntry != null)
		{
			if (firstEntry.getValue().equals(node.getHashIdentifier()))
			{
				/* There was an exact match so we can iterate backwards
				 * from this point.
				 */
				return rtc.new HistoricEntryIterator(workspace.getItemId(), component.getItemId(), firstEntry.getKey().longValue(),
						IScmDataMediator.Direction.DESCENDING, 2048);
			}
			// When the found entry is immediately before the component entry's current index, no
			// stored entry lies between, so iteration starts from the component entry itself.
			if (firstEntry.getKey().longValue() + 1 == ce.getHistoricEntryIndex())
			{
				return getIteratorFromComponentEntry(ce, kinds, rtc);
			}

			/* We know that the next index does not contain the
			 * node so check the indices after that.
			 */
			Merger.ScmIterator<HistoricEntry> iterator = rtc.new HistoricEntryIterator(workspace.getItemId(),
					component.getItemId(), firstEntry.getKey().longValue() + 1, IScmDataMediator.Direction.ASCENDING,
					getOperationKinds(), 2048);
			try
			{
				/* Find the historic entry to begin iterating from.
				 * We will go in ascending order from the next index
				 * lower bound and we stop at the first historic entry
				 * that has the target graph node in its history, declare this
				 * to be the start point and iterate backwards from it.
				 */
				while (iterator.hasNext(2048))
				{
					HistoricEntry next = iterator.next(1);
					if (historyContainsNode(next.getGraphNodeId(), node, rtc))
					{
						return rtc.new HistoricEntryIterator(workspace.getItemId(), component.getItemId(), next.getIndex(),
								IScmDataMediator.Direction.DESCENDING, getOperationKinds(), 2048);
					}
				}
			}
			finally
			{
				iterator.close();
			}
			return getIteratorFromComponentEntry(ce, kinds, rtc);
		}
		// The entry at index 0 only exists when the component has had at least one later entry
		// recorded.
		if (ce.getHistoricEntryIndex() > 0)
		{
			/* The initial historic entry, if it exists, contains
			 * the initial change history graph node.
			 */
			HistoricEntry initialEntry = rtc.fetchHistoricEntry(ce, 0L);
			if (initialEntry != null && historyContainsNode(initialEntry.getGraphNodeId(), node, rtc))
			{
				return Merger.singletonIterator(initialEntry);
			}
		}
		/* Fall back onto the implementation that uses a slower but more
		 * reliable computation.
		 */
		return getIteratorFromComponentEntry(ce, kinds, rtc);
	}

	private static Merger.ScmIterator<HistoricEntry> getIteratorFromComponentEntry(ComponentEntry ce,
			Set<HistoricEntry.OperationKind> kinds, ScmTransactionContext rtc) throws TeamRepositoryException
	{
		HistoricEntry first = null;
		// The component entry's latest operation is presented as a synthetic first entry only when
		// its kind can add change sets.
		if (kinds.contains(HistoricEntry.toKind(ce.getLastOperation())))
		{
			first = HistoricEntry.createHistoricEntry(rtc, ce, HistoricEntry.toKind(ce.getLastOperation()));
		}
		UUID componentId = ce.getComponent().getItemId();
		UUID workspaceId = ce.getWorkspace().getItemId();
		final ScmTransactionContext.HistoricEntryIterator entryIterator = rtc.new HistoricEntryIterator(
				workspaceId, componentId, ce.getHistoricEntryIndex(),
				IScmDataMediator.Direction.DESCENDING, getOperationKinds(), 2048);
		if (first == null)
		{
			return entryIterator;
		}
		return Merger.chainIterators(Merger.singletonIterator(first), entryIterator);
	}

	/**
	 * Returns whether a chain of history graph nodes starting from
	 * the starting hash reaches the targetNode
	 * @param startingHash
	 * @param targetNode
	 * @param rtc
	 * @return boolean
	 */
	private static boolean historyContainsNode(String startingHash, HistoryGraphNode targetNode, ScmTransactionContext rtc)
			throws TeamRepositoryException
	{
		if (startingHash.equals(targetNode.getHashIdentifier()))
		{
			return true;
		}
		HistoryGraphNode firstNode = rtc.fetchHistoryGraphNode(startingHash);
		if (firstNode != null)
		{
			if (firstNode.getRank() > targetNode.getRank())
			{
				long rankDifference = firstNode.getRank() - targetNode.getRank();
				Merger.ScmIterator<HistoryGraphNode> nodeIterator = rtc.getHistoryGraphNodeIterator(startingHash);
				try
				{
					// The batch is capped at 2048 and shrinks by one per fetch, since no more than
					// the rank difference in nodes can lie above the target; for a difference of 5
					// the hints are 5, 4, 3 and so on.
					int batchSize = (int) (rankDifference > 2048L ? 2048L : rankDifference);
					while(nodeIterator.hasNext(batchSize--))
					{
						HistoryGraphNode next = nodeIterator.next(1);
						if (next.getHashIdentifier().equals(targetNode.getHashIdentifier()))
						{
							return true;
						}
						// Ranks fall along the chain, so once at or below the target rank the
						// target can no longer appear.
						if (next.getRank() <= targetNode.getRank())
						{
							return false;
						}
					}
				}
				finally
				{
					nodeIterator.close();
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @param ce
	 * @param nodeHashes
	 * @param rtc
	 * @return Returns which of a list of graph nodes are reachable from the
	 * starting graph node of the provided component entry.
	 * @throws TeamRepositoryException
	 */
	private static List<String> filterGraphNodes(ComponentEntry ce, Collection<String> nodeHashes, ScmTransactionContext rtc)
			throws TeamRepositoryException
	{
		List<String> hashList = new ArrayList<String>(nodeHashes);
		// Nodes are ordered by rank so tailSet can discard any node ranked beyond the starting
		// node before walking the chain.
		NavigableSet<HistoryGraphNode> sortedNodes = new TreeSet<HistoryGraphNode>(new HistoryGraphUtil.HistoryGraphNodeRankComparator(true));
		sortedNodes.addAll(rtc.fetchHistoryGraphNode(hashList));
		HistoryGraphNode startingNode = rtc.fetchHistoryGraphNode(ce.getHistoryGraphNode());
		sortedNodes = sortedNodes.tailSet(startingNode, true);
		if (sortedNodes.isEmpty())
		{
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>(sortedNodes.size());
		Merger.ScmIterator<HistoryGraphNode> nodeIterator = rtc.getHistoryGraphNodeIterator(startingNode.getHashIdentifier());
		try
		{
			while (!sortedNodes.isEmpty() && nodeIterator.hasNext(2048))
			{
				/* In the places we call this method we do not need to pre-fetch */
				HistoryGraphNode node = nodeIterator.next(1);
				if (sortedNodes.contains(node))
				{
					sortedNodes.remove(node);
					result.add(node.getHashIdentifier());
				}
				// After each step only candidates strictly past the current node in rank order can
				// still lie ahead on the chain, so the set shrinks and the loop ends early once it
				// is empty.
				sortedNodes = sortedNodes.tailSet(node, false);
			}
		}
		finally
		{
			nodeIterator.close();
		}
		return result;
	}
}
