package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.PartialConfigurationPool;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;

public class ScmTransactionContext extends RepositoryTransactionContext {
	private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
	private final Map<String, HistoryGraphNode> /*Fetched*/ remoteGraphNodes = new HashMap<String, HistoryGraphNode>();
		
	private static final int MAX_LOCK_ATTEMPTS = 3;
	/**
	 * Raw data access, talks only to the DB.
	 */
	private final IRdbRepositoryDataMediator txMediator;
	
	private final IScmDataMediator scmMediator;
		
	public class HistoricEntryIterator extends Merger.BatchingScmIterator<HistoricEntry> {	
		private UUID workspace = null;
		private UUID component = null;

		private long startingIndex = Long.MAX_VALUE;
		private int batchSize = 2048;
		private IScmDataMediator.Direction direction = IScmDataMediator.Direction.DESCENDING;
		private Set<HistoricEntry.OperationKind> kinds = null;
			

		public HistoricEntryIterator(UUID workspace, UUID component, int batchSize) throws TeamRepositoryException {
			this.workspace = workspace;
			this.component = component;
			this.batchSize = batchSize;
		}
		
		public HistoricEntryIterator(UUID workspace, UUID component, long startingIndex, IScmDataMediator.Direction direction, int batchSize) throws TeamRepositoryException {
			this.workspace = workspace;
			this.component = component;
			this.direction = direction;
			this.startingIndex = startingIndex;
			this.batchSize = batchSize;
		}
		
		public HistoricEntryIterator(UUID workspace, UUID component, long startingIndex, IScmDataMediator.Direction direction, Set<HistoricEntry.OperationKind> kinds, int batchSize) throws TeamRepositoryException {
			this.workspace = workspace;
			this.component = component;
			this.direction = direction;
			this.startingIndex = startingIndex;
			this.kinds = kinds;
			this.batchSize = batchSize;
		}
		
		@Override
		protected Merger.ScmIterator<HistoricEntry> getIterator(HistoricEntry lastItem) throws TeamRepositoryException {
			int offset = direction == IScmDataMediator.Direction.DESCENDING ? -1 : 1;
			// Descending walks resume one index below the last entry returned and ascending walks
			// one above, so with a last index of 100 the next batch starts at 99 or 101. The first
			// batch starts at startingIndex, which defaults to Long.MAX_VALUE, so a descending
			// walk from the first constructor begins at the newest entry.
			long starting = (lastItem != null) ? lastItem.getIndex() + offset : startingIndex;
			// Once a descending walk has passed index 0 the start is -1, and no further batch is
			// requested.
			if (starting < 0) {
				return null;
			}
			return scmMediator.getHistoricEntryIterator(workspace, component, starting, direction, kinds, batchSize);
		}
	};

	
	
	/**
	 * Walks a history graph ancestor chain. Nodes held in this transaction come first. The first
	 * hash not found there is handed to the mediator, whose iterator continues the walk from that
	 * hash.
	 */
	private class HistoryGraphNodeIterator implements Merger.ScmIterator<HistoryGraphNode> {
		Merger.ScmIterator<HistoryGraphNode> iterator = null;
		String currentHash;
		HistoryGraphNode node;
		HistoryGraphNodeIterator(String hash) {
			currentHash = hash;
		}
		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
			// A node already looked up but not yet returned keeps hasNext true, so repeated
			// hasNext calls do not skip it.
			if (node != null) return true;
			if (currentHash == null) return false;
			node =  getHistoryGraphNodeInContext(currentHash);
			if (node != null) {
				// Advancing to the ancestor here means the next lookup continues up the chain, not
				// at the same node.
				currentHash = node.getAncestorHash();
				return true;
			}
			// The mediator iterator is created once, for the first hash missing from the
			// transaction. currentHash is not advanced after that, so later calls repeat that
			// lookup and then defer to the mediator.
			if (iterator == null) {
				iterator = getScmMediator().getHistoryGraphNodeIterator(currentHash);
			}
			return iterator.hasNext(desiredMax);
		}
		public HistoryGraphNode next(int desiredMax) throws TeamRepositoryException {
			if (!hasNext(desiredMax)) {
				throw new NoSuchElementException();
			}
			if (node != null) {
				HistoryGraphNode toReturn = node;
				node = null;
				return toReturn;
			}
			return iterator.next(desiredMax);
		}
		public void close() throws TeamRepositoryException {
			if (iterator != null) {
				iterator.close();
			}		
		}		
	}
	
	/**
	 * Pairs each history graph node that affects the given versionables with its change set. Node
	 * and change-set fetches are batched into blocks.
	 */
	private class RecentChangeSetsAffectingIterator implements Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode,ChangeSet>> {
		final int MAX_BLOCK_SIZE = 2048;

		private Merger.ScmPagedIterator<HistoryGraphNode> nodeIterator = null;
		private Iterator<Map.Entry<HistoryGraphNode,ChangeSet>> iterator = Collections.<Map.Entry<HistoryGraphNode,ChangeSet>>emptyList().iterator();
		private final String hash;
		private final IVersionableHandle[] versionables;
		private final Set<UUID> allVersionablesUUIDs;
		private Map.Entry<HistoryGraphNode,ChangeSet> cacheResult;
		private boolean followLinks = false;
		private boolean trimChanges = false;
		

		
		RecentChangeSetsAffectingIterator(String hash, IVersionableHandle[] versionables, boolean followLinks, boolean trimChanges) throws TeamRepositoryException {
			this.hash = hash;
			this.versionables = versionables;
			this.followLinks = followLinks;
			// The UUID set lets trimChanges test each change's item by id instead of scanning the
			// handle array.
			allVersionablesUUIDs = new HashSet<UUID>();
			for (IVersionableHandle handle : versionables) {
				allVersionablesUUIDs.add(handle.getItemId());
			}
			this.trimChanges = trimChanges;
		}

		/**
		 * A new block is fetched only when nothing is pending and the previous block is used up. A
		 * null hash yields an empty iteration.
		 */
		private void ensureFetched(int desiredMax) throws TeamRepositoryException {
			if (cacheResult != null) {
				return;
			}
			if (iterator.hasNext()) {
				return;
			}
			if (hash == null) {
				return;
			}
			
			// Blocks are capped at MAX_BLOCK_SIZE. With desiredMax 5000 a block holds at most 2048
			// nodes, and with 100 at most 100.
			final int blockSize = Math.min(desiredMax, MAX_BLOCK_SIZE);
			
			if (nodeIterator == null) {
				nodeIterator = new RecentGraphNodesAffectingIterator(ScmTransactionContext.this, hash, versionables, followLinks);
			} else if (!nodeIterator.hasNext(blockSize)) {
				return;
			}
			
			List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(blockSize);
			List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>(blockSize);

			if (nodeIterator.hasNext(blockSize)) {
				// Only the current page is drained, so a block can hold fewer than blockSize
				// nodes.
				while (nodes.size() < blockSize && nodeIterator.pageHasNext(blockSize)) {
					HistoryGraphNode hgn = nodeIterator.next(blockSize);
					nodes.add(hgn);
					handles.add(hgn.getChangeSetHandle());
				}
			}

			// Nodes and change sets are paired by position. A size mismatch throws instead of
			// attaching a change set to the wrong node.
			List<ChangeSet> changes = fetchLatest(handles);	
			if (nodes.size() != changes.size()) {
				throw new IllegalStateException();
			}
			
			List<Map.Entry<HistoryGraphNode,ChangeSet>> results = new ArrayList<Map.Entry<HistoryGraphNode,ChangeSet>>(nodes.size());
			for (int i=0; i<nodes.size(); i++) {
				HistoryGraphNode hgn = nodes.get(i);
				ChangeSet cs = changes.get(i);
				results.add(createEntry(hgn, (trimChanges) ? trimChanges(cs) : cs));
			}
			iterator = results.iterator();
		}
		
		/**
		 * Builds a new change set carrying only the item id, state id, active flag, and the
		 * changes whose item is among the requested versionables. Other change-set fields are not
		 * copied. Merge states are copied with only their state.
		 */
		private ChangeSet trimChanges(ChangeSet oldChangeSet) {
			ChangeSet result = (ChangeSet) IChangeSet.ITEM_TYPE.createItem();
			result.setItemId(oldChangeSet.getItemId());
			result.setStateId(oldChangeSet.getStateId());
			result.setActive(oldChangeSet.isActive());
			List<Change> changes = result.changes();
			// Clearing first guarantees the result holds only the filtered changes.
			changes.clear();
			for (Change c : oldChangeSet.changes()) {
				if (allVersionablesUUIDs.contains(c.item().getItemId())) {
					Change chg = ScmFactory.eINSTANCE.createChange();
					chg.setAfter(c.getAfter());
					chg.setBefore(c.getBefore());
					chg.setItem(c.getItem());
					List<MergeState> merges = chg.getMerges();
					for (MergeState ms : c.getMerges()) {
						MergeState merge = ScmFactory.eINSTANCE.createMergeState();
						merge.setState(ms.getState());
						merges.add(merge);
					}
					changes.add(chg);
				}
			}
			return result;
		}


		/**
		 * The entry is read-only, and setValue throws. It does not override equals or hashCode, so
		 * two entries are equal only if they are the same object.
		 */
		private Map.Entry<HistoryGraphNode,ChangeSet> createEntry(final HistoryGraphNode hgn, final ChangeSet cs) {
			return new Map.Entry<HistoryGraphNode, ChangeSet>() {

				public ChangeSet setValue(ChangeSet object) {
					throw new UnsupportedOperationException();
				}

				public ChangeSet getValue() {
					return cs;
				}

				public HistoryGraphNode getKey() {
					return hgn;
				}
			}; 
		}

		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
			ensureFetched(desiredMax);
			if (cacheResult == null && !iterator.hasNext()) return false;
			return true;
		}

		public Map.Entry<HistoryGraphNode,ChangeSet> next(int desiredMax) throws TeamRepositoryException {
			ensureFetched(desiredMax);
			if (cacheResult != null) {
				Map.Entry<HistoryGraphNode,ChangeSet> result = cacheResult;
				cacheResult = null;
				return result;
			}
			return iterator.next();
		}

		public void close() throws TeamRepositoryException {
			if (nodeIterator != null) {
				nodeIterator.close();
			}		
		}

		public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
			if (cacheResult != null) {
				return true;
			}
			if (iterator != null) {
				return iterator.hasNext();
			}
			return hasNext(desiredMax);
		}
	}
	
	/**
	 * Records, per item read in the transaction, which timestamp or state value was seen, so it
	 * can later be compared with the item.
	 */
	private static class TimeCheck {
		Type type;
		IItemHandle handle;
		long time;
		final Log log;
		public TimeCheck(Type type, IItemHandle handle, long time, Log log) {
			this.type = type;
			this.handle = handle;
			this.time = time;
			this.log = log;
		}
		/**
		 * A repeated type must carry the same time, otherwise an IllegalStateException is logged
		 * and thrown. A WORKSPACE record accepts no other type, and WORKSPACE cannot be applied
		 * over another type. CHANGE_HISTORY replaces the recorded type and time. CONFIGURATION
		 * over a non-workspace record leaves both unchanged.
		 */
		public void updateType(Type type, long time) {
			if (this.type == type) {
				if (time != this.time) {
					IllegalStateException ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				} else {
					return;
				}
			}
			switch (type) {
			case WORKSPACE:
				if (this.type != Type.WORKSPACE) {
					IllegalStateException ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				break;
			case CHANGE_HISTORY:
				if (this.type == Type.WORKSPACE) {
					IllegalStateException ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				this.type = type;
				this.time = time;
				break;
			case CONFIGURATION:
				if (this.type == Type.WORKSPACE) {
					IllegalStateException ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
			}
		}
		/**
		 * The item must be a Workspace for WORKSPACE and a ComponentEntry for the other types,
		 * otherwise the cast throws ClassCastException. It returns false when the item's current
		 * value differs from the recorded time.
		 */
		public boolean check(IItem item) {
			switch (type) {
			case WORKSPACE:
				if (((Workspace)item).getTime() != time) {
					return false;
				}
				break;
			case CHANGE_HISTORY:
				ComponentEntry e = (ComponentEntry)item;
				if (e.getChangeHistoryState() != time) {
					return false;
				}
				break;
			case CONFIGURATION:
				e = (ComponentEntry)item;
				if (e.getConfigurationState() != time) {
					return false;
				}
				break;
			}
			return true;
		}
		
		enum Type {
			WORKSPACE, CHANGE_HISTORY, CONFIGURATION;
		}
	}	

	
	public List<HistoryGraphNode> getGraphNodesForChangeSets(List<IChangeSetHandle> changeSets) throws InternalRepositoryException, TeamRepositoryException {
		List<HistoryGraphNode> fromCache = new ArrayList<HistoryGraphNode>();
		Set<UUID> changeSetIds = ConfigUtil.getItemIds(changeSets);
		for (HistoryGraphNode hgn : remoteGraphNodes.values()) {
			if (changeSetIds.contains(hgn.getChangeSetId())) {
				fromCache.add(hgn);
			}
		}
		for (HistoryGraphNode hgn : newGraphNodes.values()) {
			if (changeSetIds.contains(hgn.getChangeSetId())) {
				fromCache.add(hgn);
			}
		}
		List<HistoryGraphNode> fromMediator = scmMediator.retrieveGraphNodesReferencingChangeSets(changeSets);
		List<HistoryGraphNode> toReturn = new ArrayList<HistoryGraphNode>(fromMediator.size() + fromCache.size());
		toReturn.addAll(fromCache);
		toReturn.addAll(fromMediator);
		return fromMediator;
	}

	/**
	 * Matches in the transaction's maps are taken only for nodes with no change-set state id.
	 */
	public List<HistoryGraphNode> getGraphNodesForClosedChangeSets(List<IChangeSetHandle> changeSets) throws InternalRepositoryException, TeamRepositoryException {
		List<HistoryGraphNode> fromCache = new ArrayList<HistoryGraphNode>();
		Set<UUID> changeSetIds = ConfigUtil.getItemIds(changeSets);
		for (HistoryGraphNode hgn : remoteGraphNodes.values()) {
			if (changeSetIds.contains(hgn.getChangeSetId()) && hgn.getChangeSetStateId() == null) {
				fromCache.add(hgn);
			}
		}
		for (HistoryGraphNode hgn : newGraphNodes.values()) {
			if (changeSetIds.contains(hgn.getChangeSetId()) && hgn.getChangeSetStateId() == null) {
				fromCache.add(hgn);
			}
		}
		List<HistoryGraphNode> fromMediator = scmMediator.retrieveGraphNodesReferencingClosedChangeSets(changeSets);
		List<HistoryGraphNode> toReturn = new ArrayList<HistoryGraphNode>(fromMediator.size() + fromCache.size());
		toReturn.addAll(fromCache);
		toReturn.addAll(fromMediator);
		return fromMediator;
	}


	
	

	/**
	 * A node found through getRemoteItem takes precedence over a new node with the same hash. The
	 * method returns null when neither holds the hash.
	 */
	HistoryGraphNode getHistoryGraphNodeInContext(String hash) throws TeamRepositoryException {
		HistoryGraphNode node = getRemoteItem(hash);
		if (node == null) {
			node = newGraphNodes.get(hash);
		}
		return node;
	}
	
	
	
	/**
	 * A state selection is visited through its item handle. The subclass's answer for that handle
	 * is returned unchanged.
	 */
	public static abstract class StateSelectionVisitor {
		protected abstract boolean visit(IVersionableHandle handle) throws TeamRepositoryException;
		public boolean visit(StateSelection ss) throws TeamRepositoryException {
			return visit(ss.getItem());
		}
	}
	
	/**
	 * Mapping of ComponentEntry ID to ConfigurationProxy
	 */
	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
	
	private final Map<UUID, ConfigurationHandle> configurationProxiesToSaveLater = new HashMap<UUID, ConfigurationHandle>();
	
	/**
	 * Mapping of History Graph Node hash id (or component id)  to cached Configuration,
	 * to prevent excessive reading.
	 */
	private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();

	/**
	 * Pool of partial configurations
	 */
	private final PartialConfigurationPool partialConfigs;
	
	/**
	 * Set of lockedItems, so as to not grab a lock twice in the same tx
	 */
	private final Set<String> lockedItems = new HashSet<String>();
	
	/**
	 * Signal for cleaning up items that have had locks grabbed.
	 */
	private boolean ranLock;
	
	/**
	 * Items modified, kept in memory.
	 * <br/>
	 * See IVersionableIdentifier as an example.
	 */
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
	
	/**
	 * Items modified, kept in memory.
	 * <br/>
	 * See IVersionableIdentifier as an example. This map temporarily stores the
	 * past version of an item just before it is modified.
	 */
	private final Map<IItemType, Map<UUID, IItem>> pastStatesProducedInTransaction;	

	/**
	 * Items staged for saving, kept in memory.
	 * <br/>
	 * See IVersionableIdentifier as an example.
	 */
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;

	private Map<UUID, Item> itemsToBeHandledForHGN;
	
	private int fakeGraphNodesCounter;	
	
	private final IItemType configurationType;
	
	/**
	 * These items were accessed in database during the transaction.  
	 * 
	 */
	private final Map<UUID, TimeCheck> timesToCheck;
	
	/**
	 * This map keeps the version identifier of any item that has been created or modified 
	 * in the current transaction.
	 */
	private final Map<UUID /*component id*/, IVersionableIdentifier> versionIds;
	
	/**
	 * This map holds the customAttributes that may be updated in this transaction
	 */
	private final Map<UUID /*customAttribute id*/, ICustomAttribute> customAttributes;
	
	/**
	 * This map holds the hierarchy baselines that may be updated in this transaction
	 */
	private final Map<UUID /*hierarchy baseline id*/, HierarchyBaseline> hierarchyBaselines;
	
	/**
	 * "State selection" version identifiers, stored in a map keyed by the id of composite items.
	 */
	private final Map<UUID /*component or composite id*/, Map<UUID, IVersionableIdentifier>> /*stateSelection UUID*/ stateIds;
	
	private final String COMPONENT_ENTRY_ITEM_ID_COL;
	private final String COMPONENT_ENTRY_COMPONENT_COL;
	private final String COMPONENT_ENTRY_WORKSPACE_COL;
	private final String COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL; 
	private final String COMPONENT_ENTRY_TABLE;

	private final String WORKSPACE_ITEM_ID_COL;
	private final String WORKSPACE_TABLE;
	
	private final String CHANGE_SET_TABLE;
	private final String CHANGE_SET_ITEM_ID_COL;

	private final String CONTRIBUTOR_RECORD_IDENTITIES_TABLE;
	private final String CONTRIBUTOR_RECORD_IDENTITIES_ID_COL;
	

	private final String CONTRIBUTOR_SUSPEND_RECORD_TABLE;
	private final String CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL;
	
	private final String VERSION_IDENTIFIERS_ITEM_ID_COL;
	private final String VERSION_IDENTIFIERS_REPOSITORY_ID_COL;
	private final String VERSION_IDENTIFIERS_TABLE;

	private final boolean needsIsolationLevelChangeForLocking; 
	private final boolean needsLockStatementToLock;
	private final boolean lockingPerTable;
	
	private static final String TRACING_FETCH = "scm_trace." + ScmTransactionContext.class.getName() + ".fetch";
	private int tracingThreshold = -1;
	private int fetchCount = 0;

	private final IAbstractScmService serviceCalled;

}
