/*
 * Holds the source-control state of one server transaction that has not been written yet. This
 * covers history graph nodes created here, configuration proxies with pending selection changes,
 * per-type maps of modified items, replicated remote items, historic entries and links. Locking
 * SELECT statements on the transaction's JDBC connection lock workspace, component entry, change
 * set, contributor and version identifier rows, and their ids go into lockedItems, which
 * checkLocks consults before writes. Fetch methods answer from remote maps and in-transaction
 * state before the mediators or the superclass. save() guards project moves, rehashes and writes
 * new graph nodes, calls super.save(), writes configurations in dependency order (some deferred
 * past the outermost transaction), then writes deferred items, links and historic entries.
 */
package com.ibm.team.scm.service.internal;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.projectmove.service.IProjectMoveProgressService;
import com.ibm.team.projectmove.util.ProjectMoveInProgressException;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediatorListener;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.RepositoryTransactionContext;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LockTimeoutException;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.CustomAttributeHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.HierarchyBaselineHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.query.BaseCustomAttributeQueryModel;
import com.ibm.team.scm.common.internal.query.BaseHierarchyBaselineQueryModel;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.baseline.BaselineMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryMediator;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.PartialConfiguration;
import com.ibm.team.scm.service.internal.utils.PartialConfigurationPool;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.SelectionTable;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

public class ScmTransactionContext extends RepositoryTransactionContext {
	/**
	 * Nodes created by createGraphNode or createGraphNodeFromStateHandle in this transaction,
	 * keyed by hash identifier; the key may be a temporary counter string such as "3". Once save()
	 * recomputes a node's hash, the node is stored under both its old and its new key, so callers
	 * and deferred items still holding the old hash reach the final node.
	 */
	private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
	/**
	 * Nodes taken from replicated live data by addRemoteLiveDataToContext, keyed by hash.
	 * getHistoryGraphNodeInContext looks here before newGraphNodes, isRemote(HistoryGraphNode)
	 * tests membership, and createConfiguration refuses these nodes; nothing in this class writes
	 * them to the database.
	 */
	private final Map<String, HistoryGraphNode> /*Fetched*/ remoteGraphNodes = new HashMap<String, HistoryGraphNode>();
		
	/**
	 * Rounds used by lockAndVerify and lockAndVerifyComponents. When a locking query returns fewer
	 * rows than requested, only the missing ids are queried again. Anything still missing after
	 * the third round raises ItemNotFoundException, or ComponentNotInWorkspaceException for
	 * specific components.
	 */
	private static final int MAX_LOCK_ATTEMPTS = 3;
	/**
	 * Raw data access, talks only to the DB.
	 */
	private final IRdbRepositoryDataMediator txMediator;
	
	/**
	 * Built in the constructor over txMediator. Its read-only mode provider is forReadAccess() for
	 * read-only contexts and otherwise one backed by IReadOnlyModeService. Iterators and lookups
	 * in this class fall back to it when in-context state has no answer.
	 */
	private final IScmDataMediator scmMediator;
		
	/**
	 * Pages through the historic entries of one workspace and component. getIterator opens a
	 * mediator iterator one index past the entry it is given, or at startingIndex when it is given
	 * null, so no entry is read twice.
	 */
	public class HistoricEntryIterator extends Merger.BatchingScmIterator<HistoricEntry> {	
		private UUID workspace = null;
		private UUID component = null;

		/**
		 * Long.MAX_VALUE together with the default DESCENDING direction makes the first batch
		 * start from the highest possible index. The constructors that take a start index and a
		 * direction replace both values.
		 */
		private long startingIndex = Long.MAX_VALUE;
		/**
		 * Default value only; every constructor assigns the caller's batch size
		 * (getHistoricEntryIterator passes 2048).
		 */
		private int batchSize = 2048;
		private IScmDataMediator.Direction direction = IScmDataMediator.Direction.DESCENDING;
		/**
		 * Null unless the last constructor supplies a set; it is passed to the mediator unchanged
		 * on every batch.
		 */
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
			// The next batch starts one step past lastItem in the iteration direction: after index
			// 10, descending gives 9 and ascending gives 11. With no lastItem, the configured
			// startingIndex is used.
			int offset = direction == IScmDataMediator.Direction.DESCENDING ? -1 : 1;
			long starting = (lastItem != null) ? lastItem.getIndex() + offset : startingIndex;
			// Going descending past index 0 would give -1, so null is returned and no query is
			// issued.
			if (starting < 0) {
				return null;
			}
			return scmMediator.getHistoricEntryIterator(workspace, component, starting, direction, kinds, batchSize);
		}
	};

	
	
	/**
	 * Walks a graph node's ancestor chain starting at a hash. A node held in this context (remote
	 * or new in this transaction) is served from memory, and the walk follows its ancestor hash.
	 * At the first hash not in context, the mediator's database iterator is opened from that hash,
	 * and from then on the walk returns whatever that iterator yields.
	 */
	private class HistoryGraphNodeIterator implements Merger.ScmIterator<HistoryGraphNode> {
		/**
		 * Null until a hash misses the context; once opened, it is kept and is closed by close().
		 */
		Merger.ScmIterator<HistoryGraphNode> iterator = null;
		String currentHash;
		/**
		 * One-node lookahead filled by hasNext from context; next() returns it and clears it.
		 */
		HistoryGraphNode node;
		HistoryGraphNodeIterator(String hash) {
			currentHash = hash;
		}
		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
			// A node is already buffered, so calling hasNext twice does not repeat the lookup.
			if (node != null) return true;
			if (currentHash == null) return false;
			// After the database iterator has been opened, currentHash still holds the hash that
			// missed, so this lookup misses again and control falls through to the iterator.
			node =  getHistoryGraphNodeInContext(currentHash);
			if (node != null) {
				// The walk advances before returning, so the following hasNext looks up the
				// ancestor; a null ancestor makes the next hasNext return false.
				currentHash = node.getAncestorHash();
				return true;
			}
			if (iterator == null) {
				iterator = getScmMediator().getHistoryGraphNodeIterator(currentHash);
			}
			// desiredMax is forwarded only to the database iterator; context lookups always fetch
			// one node at a time.
			return iterator.hasNext(desiredMax);
		}
		public HistoryGraphNode next(int desiredMax) throws TeamRepositoryException {
			// hasNext either fills the lookahead or positions the database iterator, so the
			// branches below need no further checks.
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
			// Only the database iterator holds resources; when the walk never left memory, close()
			// does nothing.
			if (iterator != null) {
				iterator.close();
			}		
		}		
	}
	
	/**
	 * Pairs each graph node yielded by RecentGraphNodesAffectingIterator with its change set.
	 * Nodes are pulled in blocks, and the change sets of one block are fetched in a single
	 * fetchLatest call. Each pair is exposed as a read-only Map.Entry, with the change set
	 * optionally trimmed to the changes on the requested items.
	 */
	private class RecentChangeSetsAffectingIterator implements Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode,ChangeSet>> {
		/**
		 * Upper bound per block whatever desiredMax asks for: desiredMax 10 gives blocks of 10,
		 * desiredMax 100000 gives blocks of 2048.
		 */
		final int MAX_BLOCK_SIZE = 2048;

		private Merger.ScmPagedIterator<HistoryGraphNode> nodeIterator = null;
		/**
		 * Starts as an empty iterator so that the first hasNext or next triggers ensureFetched.
		 * Each new block replaces it, so it is never null.
		 */
		private Iterator<Map.Entry<HistoryGraphNode,ChangeSet>> iterator = Collections.<Map.Entry<HistoryGraphNode,ChangeSet>>emptyList().iterator();
		private final String hash;
		private final IVersionableHandle[] versionables;
		/**
		 * Item ids of the requested versionables, built once in the constructor and used by
		 * trimChanges.
		 */
		private final Set<UUID> allVersionablesUUIDs;
		private Map.Entry<HistoryGraphNode,ChangeSet> cacheResult;
		private boolean followLinks = false;
		private boolean trimChanges = false;
		

		
		RecentChangeSetsAffectingIterator(String hash, IVersionableHandle[] versionables, boolean followLinks, boolean trimChanges) throws TeamRepositoryException {
			this.hash = hash;
			this.versionables = versionables;
			this.followLinks = followLinks;
			allVersionablesUUIDs = new HashSet<UUID>();
			for (IVersionableHandle handle : versionables) {
				allVersionablesUUIDs.add(handle.getItemId());
			}
			this.trimChanges = trimChanges;
		}

		/**
		 * Fills a new block only when the current one is used up, and a null starting hash yields
		 * nothing. The node iterator is created on the first fill. On later fills, an exhausted
		 * node iterator leaves the old, empty block in place, which ends the iteration.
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
			
			final int blockSize = Math.min(desiredMax, MAX_BLOCK_SIZE);
			
			if (nodeIterator == null) {
				nodeIterator = new RecentGraphNodesAffectingIterator(ScmTransactionContext.this, hash, versionables, followLinks);
			} else if (!nodeIterator.hasNext(blockSize)) {
				return;
			}
			
			List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(blockSize);
			List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>(blockSize);

			if (nodeIterator.hasNext(blockSize)) {
				// Pulling stops at blockSize or as soon as pageHasNext reports false, so a block
				// may hold fewer nodes than blockSize.
				while (nodes.size() < blockSize && nodeIterator.pageHasNext(blockSize)) {
					HistoryGraphNode hgn = nodeIterator.next(blockSize);
					nodes.add(hgn);
					handles.add(hgn.getChangeSetHandle());
				}
			}

			// fetchLatest in this class returns one entry per handle in input order, remote change
			// sets included, so nodes and change sets are paired by index below; a length mismatch
			// is treated as a broken invariant.
			List<ChangeSet> changes = fetchLatest(handles);	
			if (nodes.size() != changes.size()) {
				throw new IllegalStateException();
			}
			
			List<Map.Entry<HistoryGraphNode,ChangeSet>> results = new ArrayList<Map.Entry<HistoryGraphNode,ChangeSet>>(nodes.size());
			for (int i=0; i<nodes.size(); i++) {
				HistoryGraphNode hgn = nodes.get(i);
				ChangeSet cs = changes.get(i);
				// With trimming on, a change set touching A, B and C where only A was requested is
				// returned as a copy holding just the change to A.
				results.add(createEntry(hgn, (trimChanges) ? trimChanges(cs) : cs));
			}
			iterator = results.iterator();
		}
		
		/**
		 * Builds a detached ChangeSet with the same item id, state id and active flag, keeping
		 * only changes whose item id is among the requested versionables. Each kept change gets
		 * new Change and MergeState objects with the before, after, item and merge-state values
		 * copied, so the fetched change set is not modified.
		 */
		private ChangeSet trimChanges(ChangeSet oldChangeSet) {
			ChangeSet result = (ChangeSet) IChangeSet.ITEM_TYPE.createItem();
			result.setItemId(oldChangeSet.getItemId());
			result.setStateId(oldChangeSet.getStateId());
			result.setActive(oldChangeSet.isActive());
			List<Change> changes = result.changes();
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
		 * The anonymous entry overrides neither equals nor hashCode, so two entries are equal only
		 * when they are the same object.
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

		/**
		 * Fills a block when the current one is exhausted; the result is false only when that fill
		 * produced nothing.
		 */
		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
			ensureFetched(desiredMax);
			if (cacheResult == null && !iterator.hasNext()) return false;
			return true;
		}

		/**
		 * When everything has been consumed, ensureFetched leaves the exhausted iterator in place,
		 * whose next() throws NoSuchElementException as java.util.Iterator requires.
		 */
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
			// The node iterator exists only after the first fill, hence the null check.
			if (nodeIterator != null) {
				nodeIterator.close();
			}		
		}

		public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
			// Reports whether the block already fetched has entries left. Because iterator is
			// never null, this never triggers a fetch, unlike hasNext.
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
	 * Records one value read from a workspace or component entry during the transaction, so that
	 * validateTimes can later tell whether the stored item has changed. WORKSPACE compares
	 * Workspace.getTime(), CHANGE_HISTORY compares ComponentEntry.getChangeHistoryState(), and
	 * CONFIGURATION compares ComponentEntry.getConfigurationState().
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
		 * Merges a later registration for the same item. The same type must carry the same value,
		 * otherwise IllegalStateException is logged and thrown, and a workspace check never mixes
		 * with the other two types. CHANGE_HISTORY replaces an existing CONFIGURATION check
		 * together with its value. CONFIGURATION on an existing CHANGE_HISTORY check leaves that
		 * check unchanged. Example: CONFIGURATION 7 followed by CHANGE_HISTORY 9 leaves
		 * CHANGE_HISTORY 9.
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
			// Reached only when the existing type differs from WORKSPACE, so a WORKSPACE
			// registration for an item already checked as a component entry is always rejected.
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
		 * The cast follows the recorded type, so the item passed must be of the kind the check was
		 * registered for. Returns false when the stored value differs from the value recorded.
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

	
	/**
	 * Collects the nodes referencing any of the change sets from three sources: remote nodes,
	 * nodes new in this transaction, then the database. In-context nodes come first and the lists
	 * are concatenated as they are, so a node present both in context and in the database appears
	 * twice.
	 */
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
		return toReturn;
	}

	/**
	 * Works like getGraphNodesForChangeSets, but keeps only in-context nodes whose change-set
	 * state id is null, which the non-temporary branch of createGraphNode produces for inactive
	 * change sets, and asks the mediator for its closed-change-set variant.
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
		return toReturn;
	}


	
	

	/**
	 * A remote node shadows a new node with the same hash. Null means the hash is not held in this
	 * context and the caller must ask the mediator.
	 */
	HistoryGraphNode getHistoryGraphNodeInContext(String hash) throws TeamRepositoryException {
		HistoryGraphNode node = getRemoteItem(hash);
		if (node == null) {
			node = newGraphNodes.get(hash);
		}
		return node;
	}
	
	
	
	/**
	 * Callback for visitStateSelectionsForItemsAndDescendants: returning true for an item puts its
	 * children into the next level, returning false prunes that subtree. The StateSelection
	 * overload only unwraps the item handle.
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
	
	/**
	 * Configurations marked by cacheConfigurationForFrozenEra. Phase 3 of save() decides for each
	 * one whether it must be written now or is handed, together with its proxy, to a task that
	 * runs after the outermost transaction.
	 */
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

	/**
	 * Recreated at the start of every save(). doCreateNew and doSaveModified put here the items
	 * that must not be written yet: inactive change sets, baselines, component entries and new
	 * configurations. Phase 4 of save() points them at final graph node hashes and then saves
	 * them.
	 */
	private Map<UUID, Item> itemsToBeHandledForHGN;
	
	/**
	 * Source of temporary node hashes. Each node that needs one gets the next counter value as a
	 * string ("1", "2", ...), unique within this context, until save() generates its real hash.
	 */
	private int fakeGraphNodesCounter;	
	
	/**
	 * Item type of Configuration. It is compared by identity in getItemsModifiedInContext and used
	 * as the key into the modified-item maps.
	 */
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
	
	/**
	 * Database names resolved once in the constructor from the mapping service (and, for version
	 * identifiers, from the component schema); the locking methods splice them into their SELECT
	 * statements.
	 */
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

	/**
	 * Set from the database provider kind in the constructor. lockingPerTable puts the table hint
	 * "WITH (UPDLOCK, ROWLOCK)" after the table alias instead of a trailing "for update of"
	 * clause. Otherwise needsIsolationLevelChangeForLocking appends " with rs", and
	 * needsLockStatementToLock then also appends " use and keep update locks".
	 */
	private final boolean needsIsolationLevelChangeForLocking; 
	private final boolean needsLockStatementToLock;
	private final boolean lockingPerTable;
	
	/**
	 * Log category for fetch tracing. Trace must be enabled at construction, so that a threshold
	 * is read, and again when the threshold is crossed, so that anything is printed.
	 */
	private static final String TRACING_FETCH = "scm_trace." + ScmTransactionContext.class.getName() + ".fetch";
	/**
	 * -1 disables counting. When counting is active, each time fetchCount exceeds the threshold a
	 * stack trace is logged and the threshold doubles, e.g. 100, then 200, then 400.
	 */
	private int tracingThreshold = -1;
	private int fetchCount = 0;

	/**
	 * The service the operation was called on; it supplies the log, the repository item service
	 * and most other services through service().
	 */
	private final IAbstractScmService serviceCalled;


    /** Constructor.
     * @param user the user involved in the transaction context
     * @param txMediator the mediator that reads/writes all data not in the SCM DB model
     * @param readOnly whether the transaction is read-only
     * @param service the service being called
     */
    public ScmTransactionContext(ContributorHandle user, IRepositoryDataMediator txMediator, boolean readOnly, IAbstractScmService service) throws TeamRepositoryException {
        // The superclass receives the SCM-specific item service and the permission service of the
        // calling service.
        super(user, service.getRepositoryItemServiceForScm(), service.getService(IPermissionService.class), readOnly);
        // The cast is needed because the locking statements run on getTxConnection(); a mediator
        // of any other kind fails here with ClassCastException.
        this.txMediator = (IRdbRepositoryDataMediator) txMediator;
        this.serviceCalled = service;

        IMappingService mappingService = service(IMappingService.class);
        IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);
        // Read-only contexts get a provider for read access; writable contexts get a provider
        // built from IReadOnlyModeService.
        this.scmMediator = new ScmDataMediator(this.txMediator, mappingService, cmpms, readOnly ? IReadOnlyModeProvider.FACTORY.forReadAccess() : IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)));
        this.partialConfigs = new PartialConfigurationPool(getLog());
        /* Table and column names for component entries */
        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
        IItemType ceType = ItemUtil.itemTypeFor(pkg.getComponentEntry());
        // Each path lists the EMF features leading from the item to the column. For example,
        // ComponentEntry.component followed by ItemHandle.itemId names the column holding the
        // component's id in the component entry table.
        this.COMPONENT_ENTRY_ITEM_ID_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        this.COMPONENT_ENTRY_COMPONENT_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_Component(), rpkg.getItemHandle_ItemId()});
        this.COMPONENT_ENTRY_WORKSPACE_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_Workspace(), rpkg.getItemHandle_ItemId()});
        this.COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_HistoryGraphNode()});
        this.COMPONENT_ENTRY_TABLE = mappingService.getTableMapFor(ceType).getQualifiedName();
        /* ... for workspaces */
        IItemType wType = ItemUtil.itemTypeFor(pkg.getWorkspace());
        this.configurationType = ItemUtil.itemTypeFor(pkg.getConfiguration());
        this.WORKSPACE_ITEM_ID_COL = mappingService.getColumnDbNameForPath(wType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        this.WORKSPACE_TABLE = mappingService.getTableMapFor(wType).getQualifiedName();
        /* ... for change sets */
        IItemType cSetType = ItemUtil.itemTypeFor(pkg.getChangeSet());
        this.CHANGE_SET_TABLE = mappingService.getTableMapFor(cSetType).getQualifiedName();
        this.CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(cSetType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        /* ... for contributor records */
        IItemType crType = ItemUtil.itemTypeFor(rpkg.getContributorRecord());
        ItemTableMap crTable = mappingService.getTableMapFor(crType);
        // Contributor identities are stored in a separate table mapped from the identities
        // feature; its id column is the first column map of the identity id feature.
        TableMap identityTableMap = crTable.getFeatureMap(rpkg.getContributorRecord_Identities()).getTableMap();
        this.CONTRIBUTOR_RECORD_IDENTITIES_TABLE = identityTableMap.getTable().getQualifiedName();
        this.CONTRIBUTOR_RECORD_IDENTITIES_ID_COL = identityTableMap.getFeatureMap(rpkg.getContributorIdentity_Id()).getColumnMaps().iterator().next().getDbName();
        /* ... for contributor suspend records */
        IItemType csrType = ItemUtil.itemTypeFor(pkg.getContributorSCMRecord());
        this.CONTRIBUTOR_SUSPEND_RECORD_TABLE = mappingService.getTableMapFor(csrType).getQualifiedName();
        this.CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csrType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        /* For version identifiers */
        Schema schema = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
        Table table = schema.getTable("VERSION_IDENTIFIERS"); //$NON-NLS-1$
        this.VERSION_IDENTIFIERS_TABLE = table.getQualifiedName();
        this.VERSION_IDENTIFIERS_ITEM_ID_COL = table.getColumnName("ITEM_ID"); //$NON-NLS-1$
        this.VERSION_IDENTIFIERS_REPOSITORY_ID_COL = table.getColumnName("REPOSITORY_ID"); //$NON-NLS-1$
        /* Initialize and populate the modified items maps and cache the pending configurations */
        this.itemsModifiedInTransaction = new HashMap<IItemType, Map<UUID,IItem>>();
        this.itemsModifiedInContext = new HashMap<IItemType, Map<UUID,IItem>>();
        this.pastStatesProducedInTransaction = new HashMap<IItemType, Map<UUID,IItem>>();
        // Replays earlier work of the same transaction into memory. Latest states enter
        // itemsModifiedInTransaction and, for the kinds addLock tracks, count as locked;
        // configurations are also cached by graph node hash. Superseded states go into
        // pastStatesProducedInTransaction, keyed by state id. Deletions become null entries. Field
        // initializers have already run, but timesToCheck, versionIds and the other maps assigned
        // below are still null, so these callbacks must not touch them.
        txMediator.visitPendingChanges(new IRepositoryDataMediator.PendingChangesVisitor() {
            public void acceptDelete(IItemHandle handle) {
                addToModifiedDeletion(handle, itemsModifiedInTransaction, false);
                addLock(handle);
            }
            public void acceptState(IItem state, boolean isLatest) {
                if (isLatest) {
                    addToModified(state, itemsModifiedInTransaction);
                    if (state instanceof Configuration) {
                        Configuration cfg = (Configuration) state;
                        historyGraphNodeHashesOrComponentIdsToCachedConfig.put(cfg.getHistoryGraphNode(), cfg);
                    }
                    addLock(state);
                } else {
                    addToPastStates(state, pastStatesProducedInTransaction);
                }
            }
        });
        this.timesToCheck = new HashMap<UUID, TimeCheck>();
        this.versionIds = new HashMap<UUID, IVersionableIdentifier>();
        this.stateIds = new HashMap<UUID, Map<UUID, IVersionableIdentifier>>();
        this.customAttributes = new HashMap<UUID, ICustomAttribute>();
        this.hierarchyBaselines = new HashMap<UUID, HierarchyBaseline>();
        /* Locking behaviour depends on the kind of database provider */
        int kind = DBProviderUtil.getKind(this.txMediator.getProvider());
        this.needsIsolationLevelChangeForLocking = DBProviderUtil.isDB2(kind) || kind == 6;
        this.needsLockStatementToLock = DBProviderUtil.isDB2(kind) && kind != 2;
        this.lockingPerTable = kind == 5;
        this.fakeGraphNodesCounter = 0;
        // The threshold is read only when trace logging is on at construction. Otherwise it stays
        // -1 and checkTracingThreshold does nothing for the life of this context.
        Log log = LogFactory.getLog(TRACING_FETCH);
        if (log.isTraceEnabled()) {
            tracingThreshold = service(IInternalScmService.class).getTracingThreshold();
        }
        // SCM caches tied to the current transaction status are cleared whenever a context is
        // created; removeFromCache clears them again.
        ICachePropertiesService cps = service(ICachePropertiesService.class);
        cps.clearCaches(service(IInternalTransactionService.class).getCurrentTransactionStatus());
    }

    /** Retrieve the mediator used to read/write SCM data. */
    public IScmDataMediator getScmMediator() {
        return this.scmMediator;
    }

    /** Retrieve the mediator used to read/write other data. */
    public IRepositoryDataMediator getMediator() {
        return this.txMediator;
    }

    /** Lookup the configuration proxy for a particular configuration.
     * @param config the configuration for which the proxy is needed
     * @return the proxy
     * @throws TeamRepositoryException when the configuration cannot be retrieved.
     */
    private ConfigurationProxy lookupConfigurationProxy(ConfigurationHandle config) throws TeamRepositoryException {
        // Proxies are cached by configuration id. A miss builds the proxy through
        // retrieveConfigurationProxy, which also registers it, so repeated lookups share one proxy
        // and its pending changes.
        ConfigurationProxy proxy = this.configurationProxies.get(config.getItemId());
        if (proxy == null) {
            proxy = retrieveConfigurationProxy(config);
        }
        return proxy;
    }

    /** Retrieve the configuration proxy for a particular configuration.
     * @param config the configuration
     * @return the requested proxy
     * @throws TeamRepositoryException when the configuration cannot be found
     */
    private ConfigurationProxy retrieveConfigurationProxy(ConfigurationHandle config) throws TeamRepositoryException {
        /* Try the items modified in the context first, then those in the transaction */
        Map<UUID, IItem> modified = this.itemsModifiedInContext.get(this.configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                return getConfigurationProxyFor(cfg);
            }
            // The id is present with a null value, which is how addToModifiedDeletion marks a
            // deleted configuration; asking for it is an error.
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted"); //$NON-NLS-1$
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }
        modified = this.itemsModifiedInTransaction.get(this.configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                return getConfigurationProxyFor(cfg);
            }
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted"); //$NON-NLS-1$
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }
        /* Then try in the DB */
        return getConfigurationProxyFor(this.scmMediator.retrieveConfigurationPrimary(config));
    }

    /** Generate or retrieve the configuration proxy for a given configuration object.
     * @param cfg the configuration object
     * @return the proxy
     * @throws InternalRepositoryException when the configuration cannot be retrieved.
     */
    private ConfigurationProxy getConfigurationProxyFor(Configuration cfg) throws InternalRepositoryException {
        // Builds the proxy for a stored configuration from pooled partial configurations. A
        // configuration with a base gets that base's partial configuration, sized by
        // getNumSelectionsInBase. A configuration that overrides itself gets one proxy over its
        // own selections, carrying its node hash and change history id. A configuration that
        // overrides another one first gets a proxy without hash or history for the overridden
        // configuration, then a wrapping proxy carrying its own hash and history. Every proxy
        // built is registered.
        PartialConfiguration base;
        ConfigurationHandle baseHandle = cfg.getBaseConfiguration();
        if (baseHandle == null) {
            base = null;
        } else {
            base = this.partialConfigs.getPartialConfiguration(baseHandle, cfg.getNumSelectionsInBase());
            // Registering a bare proxy for the base lets a later lookup of the base id reuse the
            // same pooled partial configuration.
            if (!this.configurationProxies.containsKey(baseHandle.getItemId())) {
                ConfigurationProxy baseProxy = ConfigurationProxy.forExistingConfiguration(null, base, null, null);
                this.configurationProxies.put(baseHandle.getItemId(), baseProxy);
            }
        }
        // True when overridesConfiguration names a different item than cfg; false when cfg
        // overrides itself.
        boolean fullyOverridden = !cfg.sameItemId(cfg.getOverridesConfiguration());
        // An overridden configuration gets its proxy only once; later calls find it here and go
        // straight to the wrapping step.
        ConfigurationProxy proxy = this.configurationProxies.get(cfg.getOverridesConfiguration().getItemId());
        if (proxy == null) {
            ConfigurationHandle ovrHandle;
            String nodeHash;
            UUID nodeId;
            if (fullyOverridden) {
                ovrHandle = cfg.getOverridesConfiguration();
                nodeHash = null;
                nodeId = null;
            } else {
                // Uses a handle pinned to cfg's current state, so the partial configuration reads
                // that state's selections.
                ovrHandle = (ConfigurationHandle) cfg.getStateHandle();
                nodeHash = cfg.getHistoryGraphNode();
                nodeId = cfg.getChangeHistory().getItemId();
            }
            // The partial configuration for this handle comes from the pool, together with the
            // stored selection count.
            PartialConfiguration overrides = this.partialConfigs.getPartialConfiguration(ovrHandle, cfg.getNumSelections());
            proxy = ConfigurationProxy.forExistingConfiguration(base, overrides, nodeHash, nodeId);
            this.configurationProxies.put(ovrHandle.getItemId(), proxy);
            if (nodeHash != null) {
                this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, ovrHandle);
            }
        }
        if (!fullyOverridden) {
            return proxy;
        }
        /* Wrap the proxy of the overridden configuration with the hash and history of this configuration */
        proxy = ConfigurationProxy.forExistingConfiguration(proxy, cfg, cfg.getHistoryGraphNode(), cfg.getChangeHistory().getItemId(), getScmMediator());
        this.configurationProxies.put(cfg.getItemId(), proxy);
        this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(cfg.getHistoryGraphNode(), cfg);
        return proxy;
    }

    /**
     * Creates an empty configuration as of a specific history graph node.
     *
     * @param nodeHash the hash of the history graph node that the empty configuration
     *                 corresponds to
     * @return the created configuration
     */
    public Configuration createConfiguration(String nodeHash, boolean knownToBeSane) throws TeamRepositoryException {
        // The node is resolved through context first and then through the mediator before
        // delegating.
        HistoryGraphNode graphNode = fetchHistoryGraphNode(nodeHash);
        return createConfiguration(graphNode, knownToBeSane);
    }

    /**
     * Creates an empty configuration as of a specific history graph node.
     *
     * @param graphNode the history graph node
     * @return the created configuration
     */
    public Configuration createConfiguration(HistoryGraphNode graphNode, boolean knownToBeSane)
    throws TeamRepositoryException {
        // A node from replicated live data is rejected; configurations are created only for local
        // nodes.
        if (isRemote(graphNode)) {
            throw new IllegalArgumentException();
        }
        Configuration emptyConfiguration = ScmFactory.eINSTANCE.createConfiguration();
        initAndAddNewItem(emptyConfiguration);
        String nodeHash = graphNode.getHashIdentifier();
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(graphNode.getId());
        emptyConfiguration.setHistoryGraphNode(nodeHash);
        emptyConfiguration.setChangeHistory(chh);
        // The proxy starts empty and is registered under the new configuration id and under the
        // node hash. save() drops proxies that are not known to be sane at that point, together
        // with their new configuration item.
        ConfigurationProxy cp = ConfigurationProxy.forNewEmptyConfiguration(emptyConfiguration, nodeHash, chh.getItemId(), knownToBeSane);
        this.configurationProxies.put(emptyConfiguration.getItemId(), cp);
        this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, emptyConfiguration);
        return emptyConfiguration;
    }

    /**
     * Clones a configuration using a specific component entry as history reference.
     *
     * @param componentEntry the component entry used as reference for the clone
     * @param cloneFrom the clone source configuration
     * @param mayFormBasis whether the resulting cloned configuration can later be used as a basis for overwrite
     * @return the cloned configuration
     */
    public Configuration createConfiguration(ComponentEntry componentEntry, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane) throws TeamRepositoryException {
        // Remote component entries are rejected. The clone is keyed by the entry's id string
        // instead of a node hash, the same key getConfigForComponentEntry later uses for lookup.
        if (isRemote(componentEntry)) {
            throw new IllegalArgumentException();
        }
        String componentEntryId = componentEntry.getItemId().getUuidValue();
        ChangeHistoryHandle chh = componentEntry.getChangehistory();
        return createConfiguration(componentEntryId, chh, cloneFrom, mayFormBasis, knownToBeSane);
    }

    /**
     * Clones a configuration using a specific history graph node as history reference.
     *
     * @param graphNodeHash the hash of the history graph node used as reference for the clone
     * @param cloneFrom the clone source configuration
     * @param mayFormBasis whether the resulting cloned configuration can later be used as a basis for overwrite
     * @return the cloned configuration
     */
    public Configuration createConfiguration(String graphNodeHash, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane) throws TeamRepositoryException {
        // For this overload the key is the node hash, and the change history id is the node's id.
        HistoryGraphNode graphNode = fetchHistoryGraphNode(graphNodeHash);
        if (isRemote(graphNode)) {
            throw new IllegalArgumentException();
        }
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(graphNode.getId());
        return createConfiguration(graphNodeHash, chh, cloneFrom, mayFormBasis, knownToBeSane);
    }

    /**
     * Clones a configuration using a specific history graph node or component entry as history reference.
     *
     * @param nodeHashOrComponentEntryId the history graph node hash or component entry ID of the cloned configuration
     * @param historyHandle the change history of the cloned configuration
     * @param cloneFrom the clone source configuration
     * @param mayFormBasis whether the resulting cloned configuration can later be used as a basis for overwrite
     * @return the cloned configuration
     */
    public Configuration createConfiguration(String nodeHashOrComponentEntryId, ChangeHistoryHandle historyHandle, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane) throws TeamRepositoryException {
        // Shared by both clone overloads. The new configuration is registered as a new item, and
        // its proxy starts empty and is then overwritten from the source proxy, with mayFormBasis
        // passed through. The key (a node hash or a component entry id) maps to the clone in the
        // configuration cache, replacing any earlier mapping for that key.
        Configuration cloneConfiguration = ScmFactory.eINSTANCE.createConfiguration();
        initAndAddNewItem(cloneConfiguration);
        cloneConfiguration.setHistoryGraphNode(nodeHashOrComponentEntryId);
        cloneConfiguration.setChangeHistory(historyHandle);
        // The source can be any configuration lookupConfigurationProxy reaches: cached, modified
        // in context or transaction, or stored.
        ConfigurationProxy basis = lookupConfigurationProxy(cloneFrom);
        ConfigurationProxy cp = ConfigurationProxy.forNewEmptyConfiguration(cloneConfiguration, nodeHashOrComponentEntryId, historyHandle.getItemId(), knownToBeSane);
        cp.overwrite(basis, mayFormBasis, getScmMediator());
        this.configurationProxies.put(cloneConfiguration.getItemId(), cp);
        this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHashOrComponentEntryId, cloneConfiguration);
        return cloneConfiguration;
    }

    /** Overwrite one config with another. Overwriting happens in the proxy.
     * @param config the config to be overwritten
     * @param overwriteWith the other config (to be only read)
     * @param mayFormBasis whether the resulting configuration may later be used as a basis for overwrite
     * @throws TeamRepositoryException when the configurations cannot be retrieved.
     */
    public void overwriteConfiguration(ConfigurationHandle config, ConfigurationHandle overwriteWith, boolean mayFormBasis) throws TeamRepositoryException {
        // Both proxies are looked up, and built if needed. Only the target proxy changes, and
        // nothing reaches the database until save().
        ConfigurationProxy basis = lookupConfigurationProxy(overwriteWith);
        IConfigurationProxy cp = lookupConfigurationProxy(config);
        cp.overwrite(basis, mayFormBasis, getScmMediator());
    }
	/**
	 * Graph nodes new in this transaction keyed by id, kept in step with newGraphNodes; save()
	 * removes pruned nodes from both maps. Only fetchHistoryGraphNodeById reads it.
	 */
	private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();
	/**
	 * Replicated items registered by addRemoteLiveDataToContext. Fetch methods answer from these
	 * maps, isRemote and getRemoteItem test them, and checkRemotes rejects any attempt to get a
	 * working copy of them.
	 */
	private final Map<UUID, ComponentEntry> remoteEntries = new HashMap<UUID, ComponentEntry>();
	private final Map<UUID, ChangeHistory> remoteEras = new HashMap<UUID, ChangeHistory>();
	private final Map<UUID, Workspace> remoteWorkspaces = new HashMap<UUID, Workspace>();
	private final Map<UUID, ChangeSet> remoteChangeSets = new HashMap<UUID, ChangeSet>();
	private final Map<UUID, BaselineSet> remoteBaselineSets = new HashMap<UUID, BaselineSet>();

	/**
	 * Applies finalized selection changes to the configuration's proxy: deletions first, then
	 * updates, then additions. Nothing is written before save(), and an entirely empty set of
	 * changes returns before the proxy is looked up.
	 */
	public void addConfigurationChanges(ConfigurationHandle config, IFinalizedStateSelections finalizedSelections) throws TeamRepositoryException {
		if(config == null || finalizedSelections==null)
			throw new IllegalArgumentException();
		Collection<StateSelection> updatedSelections = finalizedSelections.getModifications();
		Collection<StateSelection> newSelections = finalizedSelections.getAdditions();
		Collection<StateSelection> deletedSelections = finalizedSelections.getDeletions();
		if(updatedSelections.isEmpty() && deletedSelections.isEmpty() && newSelections.isEmpty()) {
			return;
		}
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		for(StateSelection ss : deletedSelections) {
			cp.deleteItem(ss);
		}
		for(StateSelection ss : updatedSelections) {
			cp.updateItem(ss);
		}
		for(StateSelection ss : newSelections) {
			cp.addItem(ss);
		}
	}

	public void delete(ConfigurationHandle handle) {
		// A deleted configuration loses its proxy, so save() neither finalizes nor writes it.
		// Items created in this transaction skip the lock check. The context map then forgets a
		// new item entirely, or records null for an existing one.
		boolean isNew = lookupNewItem(handle) != null;
		configurationProxies.remove(handle.getItemId());
		super.delete(handle);
		if(!isNew) {
			checkLocks(handle);
		}
		addToModifiedDeletion(handle, itemsModifiedInContext, isNew);
	}
	
	public SimpleItem fetchLatest(ISimpleItemHandle handle) throws TeamRepositoryException {
		// Configurations are answered from their proxy by fetchLatest(ConfigurationHandle) instead
		// of by the superclass.
		if(handle instanceof ConfigurationHandle) {
			ConfigurationHandle configHandle = (ConfigurationHandle)handle;
			return fetchLatest(configHandle);
		}
		return super.fetchLatest(handle);
	}
	
	public Baseline fetchLatest(IBaselineHandle baselineHandle) throws TeamRepositoryException {
		return (Baseline) super.fetchLatest(baselineHandle);
	}

	public BaselineSet fetchLatest(IBaselineSetHandle snapshotHandle) throws TeamRepositoryException {
		UUID itemId = snapshotHandle.getItemId();
		// Remote baseline sets come from replicated data; local ones come from the superclass.
		if (remoteBaselineSets.containsKey(itemId))
			return remoteBaselineSets.get(itemId);
		return (BaselineSet) super.fetchLatest(snapshotHandle);
	}
	
	
	public HistoryGraphNode fetchHistoryGraphNodeById(UUID id) throws TeamRepositoryException {
		// Only nodes new in this transaction are indexed by id; remote nodes are not, so their ids
		// always go to the mediator.
		final HistoryGraphNode node = newGraphNodesById.get(id);
		if (node != null)
			return node;
		return getScmMediator().fetchHistoryGraphNode(id);
	}
	

	public HistoryGraphNode fetchHistoryGraphNode(String hash) throws TeamRepositoryException {
		HistoryGraphNode node = getHistoryGraphNodeInContext(hash);
		if (node != null)
			return node;
		// A miss is fetched through the list form of the mediator call, taking its single result.
		return getScmMediator().fetchHistoryGraphNode(Collections.singletonList(hash)).get(0);
	}

	public HistoricEntry fetchHistoricEntry(ComponentEntry ce, long index) throws TeamRepositoryException {
		// Historic entries are not cached in this context; every call reads through the mediator.
		return getScmMediator().fetchHistoricEntry(ce.getWorkspace().getItemId(),
				ce.getComponent().getItemId(), index);
	}

	public HistoricEntry fetchHistoricEntry(IWorkspaceHandle ws,
			IComponentHandle component, long index) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricEntry(ws.getItemId(),
				component.getItemId(), index);
	}
	
	public HistoricEntry fetchHistoricBasisEntry(ComponentEntry ce, long basisCount) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricBasisEntry(ce.getWorkspace().getItemId(),
				ce.getComponent().getItemId(), basisCount);
	}

	
	public List<HistoryGraphNode> fetchHistoryGraphNode(List<String> hashes) throws TeamRepositoryException {
		// Keeps the input order. Hits from context are placed directly, and all misses are fetched
		// in one mediator call whose results fill the gaps in order. Example: for [a, b, c] with
		// only b in context, [a, c] is fetched and its two results go to positions 0 and 2.
		int size = hashes.size();
		List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(size);
		List<String> toBeFetched = null;
		for(String hash : hashes) {
			HistoryGraphNode node = getHistoryGraphNodeInContext(hash);
			nodes.add(node);
			if(node == null) {
				if(toBeFetched == null)
					toBeFetched = new ArrayList<String>(size);
				toBeFetched.add(hash);
			}
		}
		if(toBeFetched != null) {
			List<HistoryGraphNode> fetchedNodes = getScmMediator().fetchHistoryGraphNode(toBeFetched);
			int index = 0;
			for(int i = 0; i<size; i++) {
				if(nodes.get(i) == null) {
					// Relies on the mediator returning exactly one node per requested hash, in
					// request order.
					nodes.set(i, fetchedNodes.get(index++));
				}
			}
		}
		return nodes;
	}
	
	public ChangeHistory fetchLatest(ChangeHistoryHandle handle) throws TeamRepositoryException {
		// Remote change histories held in remoteEras come from replicated data; others come from
		// the superclass.
		if (remoteEras.containsKey(handle.getItemId()))
			return remoteEras.get(handle.getItemId());
		return (ChangeHistory) super.fetchLatest(handle);
	}

	public ComponentEntry fetchLatest(ComponentEntryHandle handle) throws TeamRepositoryException {
		if (remoteEntries.containsKey(handle.getItemId()))
			return remoteEntries.get(handle.getItemId());
		return (ComponentEntry) super.fetchLatest(handle);
	}
	
	public ChangeSet fetchLatest(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		if (remoteChangeSets.containsKey(changeSetHandle.getItemId()))
			return remoteChangeSets.get(changeSetHandle.getItemId());
		return (ChangeSet) super.fetchLatest(changeSetHandle);
	}

	public Component fetchLatest(IComponentHandle handle) throws TeamRepositoryException {
		return (Component)super.fetchLatest(handle);
	}
	

	/**
	 * Returns a detached Configuration carrying the proxy's current selections, including unsaved
	 * changes made in this transaction. Selections are deep-copied with EcoreUtil.copyAll, so
	 * edits to the result do not reach the proxy. The state id comes from the proxy's
	 * configuration, or from the primary stored record when that configuration has none.
	 */
	public Configuration fetchLatest(ConfigurationHandle config) throws TeamRepositoryException {
		Set<StateSelection> selections = fetchLatestSelections(config);
		Configuration pseudoWorkingCopy = ScmFactory.eINSTANCE.createConfiguration();
		pseudoWorkingCopy.setItemId(config.getItemId());
		ConfigurationProxy proxy = lookupConfigurationProxy(config);
		if(proxy.getConfiguration().hasStateId())
			pseudoWorkingCopy.setStateId(proxy.getConfiguration().getStateId());
		else
			pseudoWorkingCopy.setStateId(scmMediator.retrieveConfigurationPrimary(config).getStateId());
		
		Collection<StateSelection> copies = EcoreUtil.copyAll(selections);
		pseudoWorkingCopy.getSelections().addAll(copies);
		return pseudoWorkingCopy;
	}

	public Workspace fetchLatest(IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		if (remoteWorkspaces.containsKey(workspaceHandle.getItemId()))
			return remoteWorkspaces.get(workspaceHandle.getItemId());

		// The cast selects the ISimpleItemHandle overload, which passes workspaces on to the
		// superclass.
		return (Workspace) fetchLatest((ISimpleItemHandle) workspaceHandle);
	}


	public Set<StateSelection> fetchLatestSelections(ConfigurationHandle config) throws TeamRepositoryException {
		IConfigurationProxy proxy = lookupConfigurationProxy(config);
		// Ordered by ConfigurationUtils.stateSelectionItemIdComparator; the TreeSet keeps only the
		// first of any selections that comparator treats as equal.
		Set<StateSelection> selections = new TreeSet<StateSelection>(ConfigurationUtils.stateSelectionItemIdComparator);		
		Iterator<StateSelection> iter = proxy.iterator(getScmMediator());
		while(iter.hasNext()) {
			StateSelection ss = iter.next();
			selections.add(ss);
		}		
		return selections;
	}
	
	/*
	 * selectionFlags bits: 0x1 items without parent, 0x2 the items themselves,
	 * 0x20 their ancestors (only together with 0x2), 0x4 children, 0x8 parents.
	 */
	public Map<UUID, StateSelection> retrieveStateSelections(
			ConfigurationHandle config, 
			Collection<IVersionableHandle> mainItemHandles,
			SelectionTable table,
			int selectionFlags
			)
		throws TeamRepositoryException
	{		
		// Without handles, only a request for parentless items (bit 0x1) can produce anything.
		// With a SelectionTable, ids the table already reports for these flags are not fetched
		// again, and fresh results are written back into it. The returned map holds only what this
		// call fetched. Examples: flags 0x22 fetch the items and their ancestors, 0x6 fetch the
		// items and their children, and 0x20 alone is rejected.
		if(mainItemHandles.isEmpty() && (selectionFlags&1)==0) {
			return Collections.emptyMap();
		}
		Collection<IVersionableHandle> toFetch = mainItemHandles;
		if(table!=null) {
			Map<UUID, IVersionableHandle> tableForItems = ConfigUtil.tableForItems(mainItemHandles);
			tableForItems.keySet().removeAll(table.getItemIds(selectionFlags));
			toFetch = tableForItems.values();
		}
		Map<UUID, StateSelection> results = new HashMap<UUID, StateSelection>();
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		if((selectionFlags&1)!=0) {
			List<StateSelection> selections = cp.getStateSelectionsForItemsWithoutParent(getScmMediator());
			for(StateSelection ss : selections) {
				results.put(ss.getItem().getItemId(), ss);
			}
		}
		// Both bits must be set to take the combined call; 0x2 without 0x20 takes the plain item
		// branch.
		if((selectionFlags&0x22) == 0x22) {
			cp.getStateSelectionsForItemsAndAncestors(toFetch, results, getScmMediator());
		}
		else if((selectionFlags&2)!=0) {
			cp.getStateSelectionsForItems(toFetch, results, getScmMediator());
		}
		else if((selectionFlags&0x20)!=0) {		
			throw new IllegalArgumentException("Implementation limitation : Cannot select ancestors without selecting items at this time.");			
		}		
		if((selectionFlags&4)!=0) {
			cp.getStateSelectionsForChildrenOfItems(toFetch, results, getScmMediator());
		}
		if((selectionFlags&8)!=0) {
			cp.getStateSelectionsForParentsOfItems(toFetch, results, getScmMediator());
		}		
		if(table!=null) {
			table.putAll(results, ConfigUtil.getItemIds(toFetch), selectionFlags);
		}
		return results;
	}
	
	public Map<UUID, StateSelection> retrieveStateSelectionsForItemsAndDescendants(
			ConfigurationHandle config, 
			Collection<? extends VersionableHandle> itemHandles)
		throws TeamRepositoryException 
	{
		// Breadth-first: each loop level fetches the children of the previous level's items, and
		// the loop stops when a level has no children. Example: a folder holding two files gives
		// three selections after two child queries, the second of which returns nothing.
		if(itemHandles.isEmpty()) {
			return Collections.emptyMap();
		}
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		Map<UUID, StateSelection> result = new HashMap<UUID, StateSelection>();
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		result.putAll(forItems);
		while(!forItems.isEmpty()) {
			Map<UUID, StateSelection> children = new HashMap<UUID, StateSelection>();
			// Children are requested through fresh handles carrying only item ids (getHandles),
			// not through the selections' state-specific handles.
			cp.getStateSelectionsForChildrenOfItems(getHandles(forItems), children, getScmMediator());
			result.putAll(children);
			forItems = children;
		}
		return result;		
	}
	
	public void visitStateSelectionsForItemsAndDescendants(
			ConfigurationHandle config, 
			Collection<? extends VersionableHandle> itemHandles,
			StateSelectionVisitor visitor
			) 
		throws TeamRepositoryException 
	{
		// Same level-by-level walk as retrieveStateSelectionsForItemsAndDescendants, but nothing
		// is collected. The visitor sees every selection reached, and only items it accepts have
		// their children fetched; a level where no item is accepted ends the walk.
		if(itemHandles.isEmpty()) {
			return;
		}
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		while(!forItems.isEmpty()) {
			List<IVersionableHandle> toVisit = new ArrayList<>();
			for(StateSelection ss : forItems.values()) {
				if(visitor.visit(ss)) {
					toVisit.add(getHandle(ss));
				}
			}
			Map<UUID, StateSelection> children = new HashMap<UUID, StateSelection>();
			if(!toVisit.isEmpty()) {
				cp.getStateSelectionsForChildrenOfItems(toVisit, children, getScmMediator());
			}
			forItems = children;
		}		
	}
	
	private IVersionableHandle getHandle(StateSelection ss) {
		IVersionableHandle item = ss.getItem();
		// Builds a handle with the item id and a null state id, so the proxy looks the item up by
		// id alone.
		return (VersionableHandle)item.getItemType().createItemHandle(item.getItemId(), null);
	}
	
	private Collection<IVersionableHandle> getHandles(Map<UUID, StateSelection> forItems) {
		Collection<IVersionableHandle> result = new ArrayList<>(forItems.size());
		for(StateSelection ss : forItems.values()) {
			result.add(getHandle(ss));
		}
		return result;
	}

	public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String hash) throws TeamRepositoryException {
		// Walks ancestors from the hash, reading in-context nodes first; callers must call
		// close().
		return new HistoryGraphNodeIterator(hash);		
	}
	

	// links to save and to delete at the end of save()
	private final Map<UUID, ILink> newLinksToBeSaved = new HashMap<UUID, ILink>();
	/**
	 * Links registered for deletion, keyed by item id; they are deleted together at the end of
	 * save().
	 */
	private final Map<UUID, ILink> linksToBeRemoved = new HashMap<UUID, ILink>();

	/**
	 * One entry per component entry, created by getWorkingCopyImpl on the first working copy of
	 * that entry in this transaction; it records the entry's state before modification.
	 */
	private final Map<UUID, HistoricEntry> historicEntriesToSave = new HashMap<UUID, HistoricEntry>();
	
	/**
	 * One REMOVE_COMPONENT entry per deleted component entry, created by delete(IItemHandle).
	 */
	private final Map<UUID, HistoricEntry> deletedEntriesToSave = new HashMap<UUID, HistoricEntry>();
	
	/**
	 * A list, so several basis entries for the same component entry can be kept; save() rewrites
	 * their hashes to final ones before writing them.
	 */
	private final List<HistoricEntry> historicBasisEntries = new ArrayList<HistoricEntry>();
	
	// /////////////////////////
	//
	// 2. RepositoryTransactionContext overrides
	//
	// /////////////////////////

	// Common method to save all modified items in transaction
	@Override
	public void save() throws TeamRepositoryException {
		// Runs before anything is written, so a refused project move leaves this save without any
		// effect.
		protectProjectMove();
		// doCreateNew and doSaveModified fill this map with items whose write must wait for final
		// graph node hashes.
		itemsToBeHandledForHGN = new HashMap<UUID, Item>();
		// phase 1: save all the history graph nodes
		HistoryGraphNode[] sortedNodes = null;

		if (!newGraphNodes.isEmpty()) {
			//need to sort the nodes by rank
			sortedNodes = new HistoryGraphNode[newGraphNodes.size()];
			newGraphNodes.values().toArray(sortedNodes);
			// A node's rank is its predecessor's rank plus one (createGraphNode), so ascending
			// order puts every ancestor before its descendants; both node loops below depend on
			// that order.
			Arrays.sort(sortedNodes, new Comparator<HistoryGraphNode>() {
				@Override
				public int compare(HistoryGraphNode o1, HistoryGraphNode o2) {
					long comparedRank = o1.getRank() - o2.getRank();
					if (comparedRank > 0) {
						return 1; //o1 has a larger rank
					}
					if (comparedRank == 0) {
						return 0; //rank is the same
					}
					//o1 has a lower rank
					return -1;
				}
			});
			// remove those HGNs whose ancestor is no longer pending or whose change set is no longer active
			for (int i = 0; i < sortedNodes.length; i++) {
				HistoryGraphNode node = sortedNodes[i];
				// Only nodes whose hash HistoryGraphUtil.checkNonEmptyAndNonFullHash accepts are
				// candidates for removal; all other nodes are kept.
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(node.getHashIdentifier())) {
					String ancestorHash = node.getAncestorHash();
					boolean doRemove = false;
					// A node whose not-yet-final ancestor was removed earlier in this loop is
					// removed as well, and because ancestors come first, removal cascades down a
					// chain. Example: A (rank 1, key "3") is removed, then B (rank 2, ancestor
					// "3") misses the lookup and is removed too.
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						if (ancestor == null) {
							doRemove = true;
						}
					}
					// For a node that containsActiveChangeSetWithUnknownId, the change set is
					// fetched; if it is no longer active, the node is dropped.
					if (!doRemove && node.containsActiveChangeSetWithUnknownId()) {
						ChangeSet cs = this.fetchLatest(node.getChangeSetHandle());
						if (!cs.isActive()) {
							doRemove = true;
						}
					}
					if (doRemove) {
						newGraphNodes.remove(node.getHashIdentifier());
						newGraphNodesById.remove(node.getId());
						// The null slot is skipped by the write loop that follows super.save().
						sortedNodes[i] = null;
					}
				}
			}
		}
		// Proxies not known to be sane are dropped along with their cache entry, and their new
		// configuration item is forgotten so that super.save() does not write it.
		for (Iterator<ConfigurationProxy> it = configurationProxies.values().iterator(); it.hasNext();) {
			ConfigurationProxy configProxy = it.next();
			if (!configProxy.isKnownToBeSane()) {
				it.remove();
				historyGraphNodeHashesOrComponentIdsToCachedConfig.remove(configProxy.getHistoryNodeHash());
				this.forgetNewItem(configProxy.getConfiguration());
			}
		}
		// make sure all pending item have been saved
		super.save();
		if (!newGraphNodes.isEmpty()) {
			// sortedNodes was built above whenever newGraphNodes was non-empty, and pruning only
			// removes entries, so it is non-null here.
			for (HistoryGraphNode node: sortedNodes) {
				if (node == null) {
					continue;
				}
				String key = node.getHashIdentifier();
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(key)) {
					String ancestorHash = node.getAncestorHash();
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						// The ancestor has a lower rank, so it was finalized earlier in this loop
						// and is still reachable under its old key; its final hash replaces the
						// temporary ancestor reference.
						node.setAncestorHashIdentifier(ancestor.getHashIdentifier());
					}
					if (node.containsActiveChangeSet()) {
						// Read after super.save(), so the state id recorded is the one just
						// stored; the change set must still be active at this point.
						IChangeSet changeSet = (IChangeSet) super.fetchCurrent(node.getChangeSetHandle());
						if (!changeSet.isActive()) {
							throw new IllegalStateException();
						}
						node.setChangeSetStateId(changeSet.getStateId());
					}
					// The hash is recomputed now that the ancestor and the change set state are
					// final.
					node.generateHashIdentifier();
					HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
					// A node with the same final hash already exists in context. The old key is
					// pointed at that node, and this duplicate is not saved.
					if (existing != null) {
						newGraphNodes.put(key, existing);
						continue;
					}
					//the node hash might have been revised here, added second entry of the old hash 
					newGraphNodes.put(key, node);
					newGraphNodes.put(node.getHashIdentifier(), node);
				}
				// Nodes whose hashes were already final skip the block above and are written
				// unchanged.
				getScmMediator().saveHistoryGraphNode(node);
			}
		}

		// phase 2: store all the configuration proxies topologically sorted

		Map<UUID, Set<UUID>> depGraph = new HashMap<UUID, Set<UUID>>(configurationProxies.size() * 4 / 3);
		Map<UUID, Integer> incomingCount = new HashMap<UUID, Integer>(configurationProxies.size() * 4 / 3);
		Set<UUID> startNodes = new HashSet<UUID>(configurationProxies.keySet());
		for (Iterator iterator = configurationProxies.values().iterator(); iterator.hasNext();) {
			IConfigurationProxy configProxy = (IConfigurationProxy) iterator.next();
			configProxy.finalizeUpdates(getScmMediator());
			ConfigurationHandle suc = configProxy.getSuccessorToSave();
			if (suc != null) {
				Set<UUID> sucDeps = depGraph.get(configProxy.getConfiguration().getItemId());
				if (sucDeps == null) {
					sucDeps = new HashSet<UUID>();
					depGraph.put(configProxy.getConfiguration().getItemId(), sucDeps);
				}
				// Set.add returns false for an edge already recorded, so a pair named from both of
				// its ends is counted once.
				if (sucDeps.add(suc.getItemId())) {
					startNodes.remove(suc.getItemId());
					Integer cnt = incomingCount.get(suc.getItemId());
					if (cnt == null) {
						cnt = Integer.valueOf(1);
					} else {
						cnt = Integer.valueOf(cnt.intValue() + 1);
					}
					incomingCount.put(suc.getItemId(), cnt);
				}
			}
			ConfigurationHandle pred = configProxy.getPredecessorToSave();
			if (pred != null) {
				Set<UUID> predDeps = depGraph.get(pred.getItemId());
				if (predDeps == null) {
					predDeps = new HashSet<UUID>();
					depGraph.put(pred.getItemId(), predDeps);
				}
				if (predDeps.add(configProxy.getConfiguration().getItemId())) {
					startNodes.remove(configProxy.getConfiguration().getItemId());
					Integer cnt = incomingCount.get(configProxy.getConfiguration().getItemId());
					if (cnt == null) {
						cnt = Integer.valueOf(1);
					} else {
						cnt = Integer.valueOf(cnt.intValue() + 1);
					}
					incomingCount.put(configProxy.getConfiguration().getItemId(), cnt);
				}
			}
		}
		// The first topological pass consumes the counts; this copy feeds the second ordering
		// pass.
		Map<UUID, Integer> incomingCountBackup = new HashMap<UUID, Integer>(incomingCount);
		// we can only get started if we have a jazz user logged in
		if (!configurationProxies.isEmpty()) {
			// Writing any configuration requires the permission checked here for the logged-in
			// user.
			assertPermission("JazzUsers");
		}

		// Every proxy has an incoming edge, which only a cycle can produce.
		if (!configurationProxies.isEmpty() && startNodes.isEmpty()) {
			IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		} else {
			List<UUID> startNodesList = new ArrayList<UUID>(startNodes);
			List<UUID> sortedList = new ArrayList<UUID>(configurationProxies.size());
			// Kahn's algorithm, taking start nodes from the end of the list. A target whose count
			// is 1 becomes a start node; its count is not decremented further because this pass
			// never reads it again.
			while (!startNodesList.isEmpty()) {
				UUID id = startNodesList.remove(startNodesList.size() - 1);
				sortedList.add(id);
				Set<UUID> outgoing = depGraph.get(id);
				if (outgoing == null) {
					continue;
				}
				for (Iterator iterator = outgoing.iterator(); iterator.hasNext();) {
					UUID target = (UUID) iterator.next();
					Integer cnt = incomingCount.get(target);
					if (cnt.intValue() == 1) {
						startNodesList.add(target);
					} else {
						cnt = Integer.valueOf(cnt.intValue() - 1);
						incomingCount.put(target, cnt);
					}
				}
			}
			incomingCount = incomingCountBackup;
			incomingCountBackup = null;
			startNodesList = null;
			// Nodes on a cycle are never appended, so a sorted list shorter than the proxy count
			// means a cycle.
			if (sortedList.size() != configurationProxies.size()) {
				IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise;
			} else {
				//phase 3: walk the topological ordering in reverse to determine which configurations marked
				// to be saved later must be saved now
				Set<UUID> mustSaveNow = new HashSet<UUID>();
				if (!configurationProxiesToSaveLater.isEmpty()) {
					// Walks successors before predecessors. A deferred configuration must be saved
					// now when its successor is not deferred or is itself saved now, and any
					// configuration saved now forces its deferred predecessor to be saved now.
					// Example: P deferred, successor C not deferred: C is visited first and adds P
					// to mustSaveNow, so P is written in this transaction.
					for (ListIterator<UUID> sortedReverseIt = sortedList.listIterator(sortedList.size()); sortedReverseIt.hasPrevious();) {
						UUID id = sortedReverseIt.previous();
						boolean trySaveLater = configurationProxiesToSaveLater.containsKey(id);
						boolean saveNow = mustSaveNow.contains(id);
						IConfigurationProxy cp = configurationProxies.get(id);
						if (trySaveLater && !saveNow) {
							ConfigurationHandle succ = cp.getSuccessorToSave();
							if (succ != null) {
								if (!configurationProxiesToSaveLater.containsKey(succ.getItemId()) || mustSaveNow.contains(succ.getItemId())) {
									mustSaveNow.add(id);
									saveNow = true;
								}
							}
						}
						if (trySaveLater && !saveNow) {
							continue;
						}
						ConfigurationHandle pred = cp.getPredecessorToSave();
						if (pred != null) {
							if (configurationProxiesToSaveLater.containsKey(pred.getItemId())) {
								mustSaveNow.add(pred.getItemId());
							}
						}
					}
				}
				// Splits the start nodes by whether they write selections in this transaction:
				// changed proxies that are not deferred, and changed live proxies that are forced
				// now.
				List<UUID> writesInCurrentTransactionStartNodes = new ArrayList(startNodes.size());
				List<UUID> noWritesInCurrentTransactionStartNodes = new ArrayList(startNodes.size());
				for (Iterator iterator = startNodes.iterator(); iterator.hasNext();) {
					UUID id = (UUID) iterator.next();
					ConfigurationProxy cp = configurationProxies.get(id);
					boolean savesSelectionsInCurrentTransaction = false;
					if (cp.hasChanges()) {
						if (!configurationProxiesToSaveLater.containsKey(id)) {
							savesSelectionsInCurrentTransaction = true;
						} else if (mustSaveNow.contains(id)) {
							savesSelectionsInCurrentTransaction = cp.isLiveConfig(); 
						}
					}
					if (savesSelectionsInCurrentTransaction) {
						writesInCurrentTransactionStartNodes.add(id);
					} else {
						noWritesInCurrentTransactionStartNodes.add(id);
					}
				}
				startNodes = null;
				sortedList.clear();
				// sort again, preferring nodes that do not write selections in the current transaction
				while (!noWritesInCurrentTransactionStartNodes.isEmpty() || !writesInCurrentTransactionStartNodes.isEmpty()) {
					UUID nextId;
					if (!noWritesInCurrentTransactionStartNodes.isEmpty()) {
						nextId = noWritesInCurrentTransactionStartNodes.remove(noWritesInCurrentTransactionStartNodes.size() - 1);
					} else {
						nextId = writesInCurrentTransactionStartNodes.remove(writesInCurrentTransactionStartNodes.size() - 1);
					}
					sortedList.add(nextId);
					Set<UUID> outgoing = depGraph.get(nextId);
					if (outgoing != null) {
						for (Iterator iterator = outgoing.iterator(); iterator.hasNext();) {
							UUID target = (UUID) iterator.next();
							Integer cnt = incomingCount.get(target);
							if (cnt.intValue() == 1) {
								ConfigurationProxy cp = configurationProxies.get(target);
								boolean savesSelectionsInCurrentTransaction = false;
								if (cp.hasChanges()) {
									if (!configurationProxiesToSaveLater.containsKey(target)) {
										savesSelectionsInCurrentTransaction = true;
									} else if (mustSaveNow.contains(target)) {
										savesSelectionsInCurrentTransaction = cp.isLiveConfig(); 
									}
								}
								if (savesSelectionsInCurrentTransaction) {
									writesInCurrentTransactionStartNodes.add(target);
								} else {
									noWritesInCurrentTransactionStartNodes.add(target);
								}
							} else {
								cnt = Integer.valueOf(cnt.intValue() - 1);
								incomingCount.put(target, cnt);
							}
						}
					}
				}
				writesInCurrentTransactionStartNodes = null;
				noWritesInCurrentTransactionStartNodes = null;
				incomingCount = null;
				List<ConfigurationProxy> proxiesToSaveLater = new ArrayList(configurationProxiesToSaveLater.size() - mustSaveNow.size());
				List<Configuration> configurationsToSaveLater = new ArrayList(configurationProxiesToSaveLater.size() - mustSaveNow.size());
				IInternalTransactionService txnSvc = service(IInternalTransactionService.class);
				IMappingService mappingService = service(IMappingService.class);
				IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);
				ArrayList<ConfigurationProxy> proxiesToSave = new ArrayList(configurationProxies.size() - configurationProxiesToSaveLater.size() + mustSaveNow.size());
				// Each proxy, in sorted order, takes exactly one path. Deferred and not forced: it
				// goes to the post-transaction task. Forced but not live: it is written in its own
				// new transaction. Any other proxy with changes or new: its changes are applied
				// here and its record update is queued. Unchanged stored proxies still get
				// applyChanges.
				for (Iterator sortedIt = sortedList.iterator(); sortedIt.hasNext();) {
					UUID nextId = (UUID) sortedIt.next();
					ConfigurationProxy cp = configurationProxies.get(nextId);
					
					if (cp.hasChanges() || cp.isNew()) {
						boolean later = configurationProxiesToSaveLater.containsKey(nextId);
						if (later && !mustSaveNow.contains(nextId)) {
							proxiesToSaveLater.add(cp);
							// The new configuration was diverted by doCreateNew. Taking it out of
							// itemsToBeHandledForHGN keeps phase 4 from saving it now, and its id
							// is also removed from the context map.
							Configuration config = (Configuration) itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
							if (itemsToBeHandledForHGN.remove(config.getItemId()) != null) {
								addToModifiedDeletion(config, itemsModifiedInContext, true);
							}
							configurationsToSaveLater.add(config);

						} else if (later && !cp.isLiveConfig()) {

							Configuration config = (Configuration) itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
							// A separate transaction commits this configuration on its own;
							// saveConfigurationInNewTransaction absorbs a duplicate-key failure
							// there.
							saveConfigurationInNewTransaction(cp, config,  txnSvc, repositoryItemService(), mappingService, cmpms,
											IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)), depGraph);
							if (itemsToBeHandledForHGN.remove(config.getItemId()) != null) {
								addToModifiedDeletion(config, itemsModifiedInContext, true);
							}
						} else {
							cp.applyChanges(getScmMediator());
							proxiesToSave.add(cp);
						}
					} else {
						cp.applyChanges(getScmMediator());
					}
				}
				depGraph = null;
				sortedList = null;
				// Updates each applied proxy's record from one of three sources. A configuration
				// in the context map is updated in place, with no save call here. One written
				// earlier in this transaction gets a new working copy with a fresh state id, which
				// is saved immediately. Otherwise a new working-copy record is built with a fresh
				// state id, the previous state id as predecessor and the proxy's values, and
				// written through updateConfigurationPrimary.
				Iterator proxiesIt = proxiesToSave.iterator();
				while (proxiesIt.hasNext()) {					
					IConfigurationProxy cp = (IConfigurationProxy)proxiesIt.next();
					Configuration cfg = null;
					UUID configId = cp.getConfiguration().getItemId();
					Map<UUID, IItem> configs = itemsModifiedInContext.get(configurationType);
					if (configs != null) {
						cfg = (Configuration) configs.get(configId);
						if (cfg != null) {
							cfg.setModified(getTransactionTime());
							cfg.setModifiedBy(getLoggedInContributorHandle());
							cfg.setOverridesConfiguration(cp.getOverrides());
							cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
							cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
							cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
							cfg.setNumSelections(cp.numSelections(getScmMediator()));
							cfg.setBaseConfiguration(cp.getBase());
							cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
							updateConfiguration(cfg);
							continue;
						}
					}
					configs = itemsModifiedInTransaction.get(configurationType);
					if (configs != null) {
						cfg = (Configuration) configs.get(configId);
						if (cfg != null) {
							cfg = (Configuration)cfg.getWorkingCopy();
							cfg.setStateId(UUID.generate());
							cfg.setModified(getTransactionTime());
							cfg.setModifiedBy(getLoggedInContributorHandle());
							cfg.setOverridesConfiguration(cp.getOverrides());
							cfg.setNumSelections(cp.numSelections(getScmMediator()));
							cfg.setBaseConfiguration(cp.getBase());
							cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
							cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
							cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
							cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
							updateConfiguration(cfg);
							repositoryItemService().saveItemInTxn(cfg);
							continue;
						}
					}
					cfg = ScmFactory.eINSTANCE.createConfiguration();
					cfg.setItemId(configId);
					cfg.setStateId(UUID.generate());
					cfg.setModified(getTransactionTime());
					cfg.setModifiedBy(getLoggedInContributorHandle());
					cfg.setOverridesConfiguration(cp.getOverrides());
					cfg.setNumSelections(cp.numSelections(getScmMediator()));
					cfg.setBaseConfiguration(cp.getBase());
					cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
					cfg.setPredecessor(cp.getConfiguration().getStateId());
					cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
					cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
					cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
					cfg.setWorkingCopy(true);
					updateConfiguration(cfg);
					scmMediator.updateConfigurationPrimary(cfg);
				}
				mustSaveNow = null;
				proxiesToSave = null;
				boolean hasBaselines = false;
				// Component entries must point at final hashes and node ids before phase 4 writes
				// them.
				updateComponentEntryHistoryIds();
				// phase 4: save the items collected for the history graph, pointing them at the final node hashes
				for (Iterator hgnIt = itemsToBeHandledForHGN.values().iterator(); hgnIt.hasNext();) {
					Item item = (Item) hgnIt.next();
					if (item instanceof ChangeSet) {					
						CrossComponentLink link = ((ChangeSet)item).getXComponentLink();
						if (link != null) {
							// Passing true lets getLinkHistoryGraphNode store a migrated hash on a
							// link that has none, so the saved change set carries that hash.
							String historyGraphNodeHashIdentifier = getLinkHistoryGraphNode(link,true);
							if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
								HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
								if (historyGraphNode != null) {							
									link.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
								}
							}
						}
					} else if (item instanceof Configuration) {				
						updateConfiguration((Configuration)item);
					} else if (item instanceof Baseline) {
						hasBaselines = true;	
						Baseline baseline = (Baseline)item;
						String historyGraphNodeHashIdentifier = baseline.getHistoryGraphNode();
						if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
							HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
							// A baseline with an accepted temporary hash must find its node here;
							// the lookup works through the old key kept by the node write loop.
							baseline.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
						}							
					}
					IItemHandle handle = repositoryItemService().saveItemInTxn(item);
					currentStates.rememberState(handle);
				}
				
				// The baseline mediator service holds the transaction's mediator only while the
				// transaction commits: it is set in preTransactionCommit and cleared on commit or
				// rollback.
				if (hasBaselines) {
					RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)getMediator();
					final BaselineMediatorService bms = (BaselineMediatorService)mediator.serviceFor(ScmPackage.eINSTANCE.getBaseline());
					mediator.addListener(new IRepositoryDataMediatorListener() {

						@Override
						public void writtenPendingChanges() throws TeamRepositoryException {
						}

						@Override
						public void transactionRolledBack() {
							bms.setMediator(null);
						}

						@Override
						public void transactionCommitted() {
							bms.setMediator(null);
						}

						@Override
						public void preTransactionCommit() throws TeamRepositoryException {
							bms.setMediator(mediator);
						}
						
					});
				}
				// invalidate the cached configurations modified in this context after the transaction
				RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) getMediator();	
				// Must run before configurationProxies is cleared. For configurations,
				// getItemsModifiedInContext also reports proxies that are new or have changes, and
				// clearing first would drop those from this loop.
				for (IItemHandle modifiedHandle: getItemsModifiedInContext(configurationType).values()) {
					if (modifiedHandle != null) {
						rrdm.invalidateCachedItemAfterTxn((ConfigurationHandle)modifiedHandle);
					}
				}
				// Proxies, pooled partial configurations and the hash cache are emptied; later
				// lookups in this context rebuild them from stored data.
				configurationProxies.clear();
				partialConfigs.clear();
				historyGraphNodeHashesOrComponentIdsToCachedConfig.clear();
				ILinkService linkService = service(ILinkService.class);
				for (ILink toBeSaved:newLinksToBeSaved.values()) {
					linkService.saveAuditableLinkInTxn(toBeSaved);
				}
				if (!linksToBeRemoved.isEmpty()) {
					ILink[] toBeSaved = linksToBeRemoved.values().toArray(new ILink[linksToBeRemoved.size()]);
					linkService.deleteAuditableLinks((ILinkHandle[]) toBeSaved);
				}
				// Proxies and configurations that were not forced are passed as parallel lists to
				// a task that runs after the outermost transaction; saveDesc accepts a descriptor
				// of this shape.
				if (!configurationProxiesToSaveLater.isEmpty()) {
					EObjectWrapper wrapper = ScmDtoFactory.eINSTANCE.createEObjectWrapper();
					wrapper.setTarget(new ConfigurationsToSaveDescriptor(proxiesToSaveLater, configurationsToSaveLater));
					service(ITransactionService.class).executeTaskAfterCurrentOutermostTransaction("com.ibm.team.scm", "com.ibm.team.scm.cache.config.frozen.era", new EObject[] { wrapper });
				}
				// Each of these maps holds at most one entry per component entry, and they are
				// written without rewriting hashes.
				for (Iterator<HistoricEntry> iterator = historicEntriesToSave.values().iterator(); iterator.hasNext();) {
					HistoricEntry entry = iterator.next();
					getScmMediator().saveHistoricEntry(entry);
				}
				for (Iterator<HistoricEntry> iterator = deletedEntriesToSave.values().iterator(); iterator.hasNext();) {
					HistoricEntry entry = iterator.next();
					getScmMediator().saveHistoricEntry(entry);
				}
				// A basis entry may reference temporary hashes for both its own node and its basis
				// node; each one found in newGraphNodes is replaced by its final hash before
				// writing. A plain entry with an accepted hash must find its node.
				for (Iterator<HistoricEntry> iterator = historicBasisEntries.iterator(); iterator.hasNext();) {
					HistoricEntry entry = iterator.next();
					String historyGraphNodeHashIdentifier = entry.getGraphNodeId();
					HistoryGraphNode historyGraphNode = null;
					if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
						historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
					}
					if (entry instanceof HistoricBasisEntry) {
						String basisNodeHash = ((HistoricBasisEntry)entry).getBasisHash();
						HistoryGraphNode basisNode = null;
						HistoryGraphNode node = newGraphNodes.get(historyGraphNodeHashIdentifier);
						if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(basisNodeHash)) {
							basisNode = newGraphNodes.get(basisNodeHash);
						}
						if (historyGraphNode != null || basisNode != null) {
							entry = new HistoricBasisEntry((HistoricBasisEntry)entry, historyGraphNode == null ? historyGraphNodeHashIdentifier : historyGraphNode.getHashIdentifier(), basisNode == null ? basisNodeHash : basisNode.getHashIdentifier());
						} 
					} else {
						if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
							entry = new HistoricEntry(entry, historyGraphNode.getHashIdentifier());
						}
					}
					getScmMediator().saveHistoricEntry(entry);
				}
			}
		}
	}
    
    /**
     * Points deferred component entries at final graph nodes. An entry with an accepted temporary
     * hash takes its node's final hash and, when the ids differ, the node id as change history.
     * Entries whose hash is already final but is also a key in newGraphNodes are looked up among
     * stored nodes in one mediator call. Those found there get the stored node's id as change
     * history.
     */
    private void updateComponentEntryHistoryIds() throws TeamRepositoryException {
        Map<UUID, String> toFetch = new HashMap<UUID, String>();
        
        for (IItem item : itemsToBeHandledForHGN.values()) {
            if (item instanceof ComponentEntry) {
                ComponentEntry entry = (ComponentEntry) item;
                
                String historyGraphNodeHashIdentifier = entry.getHistoryGraphNode();
                if (historyGraphNodeHashIdentifier != null) {
                    if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
                        HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);

                        entry.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
                        
                        if (!entry.getChangehistory().getItemId().equals(historyGraphNode.getId())) {
                            ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                            chh.setItemId(historyGraphNode.getId());
                            entry.setChangehistory(chh);
                        }
                    } else {
                        if (newGraphNodes.containsKey(historyGraphNodeHashIdentifier)) {
                            toFetch.put(entry.getItemId(), historyGraphNodeHashIdentifier);
                        }
                    }
                }
            }
        }
        
        if (toFetch.size() > 0) {
            List<HistoryGraphNode> existing = getScmMediator().getExistingGraphNodes(toFetch.values());
            // With no stored nodes found, these entries keep their current change history.
            if (existing == null || existing.isEmpty()) {
                return;
            }
            
            Map<String, HistoryGraphNode> map = new HashMap<String, HistoryGraphNode>();
            for (HistoryGraphNode historyGraphNode : existing) {
                map.put(historyGraphNode.getHashIdentifier(), historyGraphNode);
            }
            
            for (IItem item : itemsToBeHandledForHGN.values()) {
                if (toFetch.containsKey(item.getItemId())) {
                    ComponentEntry entry = (ComponentEntry) item;
                    HistoryGraphNode node = map.get(entry.getHistoryGraphNode());
                    if (node != null) {
                        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                        chh.setItemId(node.getId());
                        entry.setChangehistory(chh);
                    }
                }
            }
        }
    }

    /**
     * Replaces a temporary hash with the final one when its node is new in this context. A missing
     * change history is filled with the node's id; an existing change history is kept.
     */
    private void updateConfiguration(Configuration configuration) throws TeamRepositoryException {
        String historyGraphNodeHashIdentifier = configuration.getHistoryGraphNode();
        if (historyGraphNodeHashIdentifier != null) {
            if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
                HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
                if (historyGraphNode != null) {
                    configuration.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
                    if (configuration.getChangeHistory() == null) {
                        configuration.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                        configuration.getChangeHistory().setItemId(historyGraphNode.getId());
                    }
                }
            } 
        }
    }

    /**
     * Writes one configuration in an independent transaction through a fresh ScmDataMediator over
     * that transaction's mediator. It applies the proxy's changes, copies the proxy's values onto
     * the record, saves it and marks it for cache invalidation. A duplicate-key failure means a
     * configuration for the node already exists. In that case the cache entry for the node is
     * dropped, and each successor whose predecessor is this configuration is re-finalized against
     * the existing configuration's proxy. Other failures propagate.
     */
    private void saveConfigurationInNewTransaction(final ConfigurationProxy cp, final Configuration config,
                                                   final IInternalTransactionService txnSvc, final IRepositoryItemService itemSvc, 
                                                   final IMappingService mapSvc, final IComponentMetadataProviderManagerService cmpms,
                                                   final IReadOnlyModeProvider romp, final Map<UUID, Set<UUID>> depGraph) throws TeamRepositoryException {
        try {
            txnSvc.runInNewTransaction(false, new ITransactionRunnable<Object>() {
                public Object run() throws TeamRepositoryException {
                    return txnSvc.runInTransaction(false, new IRepositoryRunnable<Object>() {
                        public Object run(IRepositoryDataMediator mediator) throws TeamRepositoryException {                
                            RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) mediator;
                            ScmDataMediator scmDataMediator = new ScmDataMediator(rrdm, mapSvc, cmpms, romp);
                            
                            cp.applyChanges(scmDataMediator);
                            
                            config.setModified(getTransactionTime());
                            config.setModifiedBy(getLoggedInContributorHandle());
                            config.setOverridesConfiguration(cp.getOverrides());
                            config.setHistoryGraphNode(cp.getHistoryNodeHash());
                            config.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                            config.getChangeHistory().setItemId(cp.getHistoryNodeId());
                            config.setNumSelections(cp.numSelections(scmDataMediator));
                            config.setBaseConfiguration(cp.getBase());
                            config.setNumSelectionsInBase(cp.numSelectionsInBase(scmDataMediator));
                            
                            updateConfiguration(config);

                            itemSvc.saveItemInTxn(config);
                            rrdm.invalidateCachedItemAfterTxn(config);
                            
                            return null;
                        }
                    });
                }
            });
        } catch (InternalRepositoryException e) {
            // The duplicate-key SQLException is looked for at one fixed depth:
            // InternalRepositoryException, then a TeamRepositoryException cause, then an
            // InternalRepositoryException, then the SQLException. Any other chain is rethrown
            // unchanged.
            boolean duplicateKey = false;
            Throwable cause = e.getCause();
            if (cause instanceof TeamRepositoryException) {
                cause = cause.getCause();
                if (cause instanceof InternalRepositoryException) {
                    cause = cause.getCause();
                    if (cause instanceof SQLException) {
                        duplicateKey = DBProviderUtil.isDuplicateKeyError(cmpms.getDbProvider(),
                                                                          (SQLException) cause);
                    }
                }
            }
    
            if (!duplicateKey) {
                throw e;
            }
    
            // a configuration that maps to this history node already exists
            historyGraphNodeHashesOrComponentIdsToCachedConfig.remove(cp.getHistoryNodeHash());
    
            Set<UUID> succ = depGraph.get(config.getItemId()); // successors of this configuration
            if (succ != null) {
                ConfigurationProxy newP = null; 
                for (UUID id : succ) {
                    ConfigurationProxy sp = configurationProxies.get(id);
                    // Only successors that name this configuration as predecessor are
                    // re-finalized; the other edges in depGraph are ignored.
                    if (config.sameItemId(sp.getPredecessorToSave())) { // this proxy has this configuration as predecessor
                        // The existing configuration's proxy is prepared only once. Its own
                        // predecessor is finalized and applied first, then the proxy itself,
                        // before any successor uses it.
                        if (newP == null) {
                            ConfigurationHandle ch = getConfigForHistoryGraphNode(cp.getHistoryNodeHash());
                            newP = lookupConfigurationProxy(ch); // proxy of the existing configuration
                            newP.finalizeUpdates(getScmMediator());
                            
                            ConfigurationHandle newPPred = newP.getPredecessorToSave();
                            if (newPPred != null) {
                                ConfigurationProxy newPP = lookupConfigurationProxy(newPPred);
                                newPP.finalizeUpdates(getScmMediator());
                                newPP.applyChanges(getScmMediator());
                            }
                            newP.applyChanges(getScmMediator());
                        }
                        sp.reFinalizeUpdates(getScmMediator(), newP); // re-finalize sp based on the existing proxy
                    }
                }
            }
        }
    }
    
    /**
     * Refuses a save that touches components owned by a project being moved. While a move is in
     * progress, components are gathered from component entries, components, component owners, the
     * baselines of baseline sets, baselines and change sets modified or deleted in this context.
     * Their owners are then found. A ProjectMoveInProgressException is thrown when an owner's
     * current record, or its version modified in this transaction, names a moved project.
     */
    private void protectProjectMove() throws TeamRepositoryException {
        IProjectMoveProgressService moveProgressService = serviceCalled.getService(IProjectMoveProgressService.class);
        if (!moveProgressService.isProjectMoveInProgress()) {
            return;
        }
        
        HashMap<UUID, IComponentHandle> referencedComponents = new HashMap<UUID, IComponentHandle>();
        IItemType componentEntryType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentEntry().getName(), "com.ibm.team.scm");
        List<ComponentEntry> wces = fetchLatestOrDeletedForType(componentEntryType);
        for (ComponentEntry wce : wces) {
            referencedComponents.put(wce.getComponent().getItemId(), wce.getComponent());
        }
        List<IComponentHandle> comps = fetchLatestOrDeletedForType(IComponent.ITEM_TYPE);
        for (IComponentHandle comp : comps) {
            referencedComponents.put(comp.getItemId(), comp);
        }
        IItemType componentOwnerType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentOwner().getName(), "com.ibm.team.scm");
        List<ComponentOwner> owners = fetchLatestOrDeletedForType(componentOwnerType);
        for (ComponentOwner owner : owners) {
            referencedComponents.put(owner.getComponent().getItemId(), owner.getComponent());
        }
        List<IBaselineSet> bsets = fetchLatestOrDeletedForType(IBaselineSet.ITEM_TYPE);
        for (IBaselineSet set : bsets) {
            List<IBaselineHandle> baselineHandles = set.getBaselines();
            List<Baseline> baselines = fetchLatest(baselineHandles);
            for (Baseline bl : baselines) {
                IComponentHandle comp = bl.getComponent();
                referencedComponents.put(comp.getItemId(), comp);
            }
        }
        List<IBaseline> bls = fetchLatestOrDeletedForType(IBaseline.ITEM_TYPE);
        for (IBaseline bl : bls) {
            IComponentHandle comp = bl.getComponent();
            referencedComponents.put(comp.getItemId(), comp);
        }
        List<IChangeSet> css = fetchLatestOrDeletedForType(IChangeSet.ITEM_TYPE);
        for (IChangeSet cs : css) {
            IComponentHandle comp = cs.getComponent();
            referencedComponents.put(comp.getItemId(), comp);
        }
        
        // Nothing in this context references a component, so no owner lookup is needed.
        if (referencedComponents.isEmpty()) {
            return;
        }
        IComponentHandle[] realComps = new IComponentHandle[referencedComponents.size()];
        int i = 0;
        for (IComponentHandle comp : referencedComponents.values()) {
            realComps[i++] = comp;
        }
        
        List<ComponentOwnerHandle> compOwners = ComponentUtils.findOwners(realComps, this);
        List<IItemHandle> projectItems = moveProgressService.getProjectsMoved();
        
        Set<UUID> projectUuids = new HashSet<UUID>();
        for (IItemHandle handle : projectItems) {
            projectUuids.add(handle.getItemId());
        }
        
        for (ComponentOwnerHandle item : compOwners) {
            try {
                ComponentOwner currentRec = (ComponentOwner) fetchCurrent(item);
                if (projectUuids.contains(currentRec.getOwner().getItemId())) {
                    throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
                }
            } catch (ItemNotFoundException e) {
                // No current record; fall back on what the transaction currently holds.
            }
    
            // The record modified in this transaction is checked as well, because it may name a
            // moved project even when the stored record does not, or when there is no stored
            // record.
            ComponentOwner ownerRec = (ComponentOwner) lookupModifiedItem(item);
            if (ownerRec != null && projectUuids.contains(ownerRec.getOwner().getItemId())) {
                throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Turns the context map for a type into items. Null values mark deletions and are read with
     * fetchCurrent with deleted items allowed; all others go through fetchLatest.
     */
    private List fetchLatestOrDeletedForType(IItemType type) throws TeamRepositoryException {
        Set entrySet = getItemsModifiedInContext(type).entrySet();
        ArrayList toReturn = new ArrayList(entrySet.size());
        for (Iterator<Map.Entry<UUID, ? extends IItemHandle>> it = entrySet.iterator(); it.hasNext();) {
            Map.Entry<UUID, ? extends IItemHandle> entry = it.next();
            if (entry.getValue() == null) {
                IItemHandle handle = type.createItemHandle(entry.getKey(), null);
                toReturn.add(fetchCurrent(handle, true));
            } else {
                toReturn.add(fetchLatest(entry.getValue()));
            }
        }
        return toReturn;
    }
    
    /**
     * Writes configurations that a save() deferred. All proxies apply their changes first. Then
     * each proxy is paired with the configuration at the same position in configsToSave, so both
     * lists must have the same length and the order save() gave them. Each record receives the
     * proxy's values, is saved, and is marked for cache invalidation after the transaction.
     */
    public void saveDesc(ConfigurationsToSaveDescriptor desc) throws TeamRepositoryException {
        
        for (ConfigurationProxy cp : desc.proxiesToSave) { // Apply pending changes first
            cp.applyChanges(getScmMediator());
        }
        
        RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) getMediator();

        java.util.Iterator<Configuration> it = desc.configsToSave.iterator();
        for (IConfigurationProxy cp : desc.proxiesToSave) {
            Configuration cfg = it.next();

            cfg.setModified(getTransactionTime());
            cfg.setModifiedBy(getLoggedInContributorHandle());
            cfg.setOverridesConfiguration(cp.getOverrides());
            cfg.setNumSelections(cp.numSelections(getScmMediator()));
            cfg.setBaseConfiguration(cp.getBase());
            cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
            cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
            cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
            cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());

            repositoryItemService().saveItemInTxn(cfg);
            rrdm.invalidateCachedItemAfterTxn(cfg);
        }
    }

    /**
     * Marks a proxy for deferred saving. The proxy must already be registered and must be new;
     * otherwise IllegalArgumentException is thrown.
     */
    public void cacheConfigurationForFrozenEra(ConfigurationHandle config) {
        ConfigurationProxy proxy = configurationProxies.get(config.getItemId());
        if (proxy == null) {
            throw new IllegalArgumentException();
        }

        if (!proxy.isNew()) {
            throw new IllegalArgumentException();
        }

        configurationProxiesToSaveLater.put(config.getItemId(), config);
    }

    /**
     * The key is a graph node hash or, for configurations built from a component entry, the
     * entry's id string, and a cached key returns its handle. Otherwise the stored configuration
     * for the key is looked up, and a version modified in context or transaction is preferred. A
     * deleted one raises IllegalStateException. Building its proxy also records it in the cache,
     * so the next call for the same key is a cache hit.
     */
    public ConfigurationHandle getConfigForHistoryGraphNode(String historyGraphNodeHash) throws TeamRepositoryException {
        ConfigurationHandle cfgHandle = historyGraphNodeHashesOrComponentIdsToCachedConfig.get(historyGraphNodeHash);
        if (cfgHandle != null) {
            ConfigurationProxy proxy = lookupConfigurationProxy(cfgHandle);
            if (proxy != null) {
                return cfgHandle;
            } 
            return null;
        }

        Configuration config = scmMediator.getConfigForHistoryGraphNode(historyGraphNodeHash);
        if (config == null) {
            return null;
        }

        Map<UUID, IItem> modified = itemsModifiedInContext.get(configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                getConfigurationProxyFor(cfg);
                return cfg;
            }
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }

        modified = itemsModifiedInTransaction.get(configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                getConfigurationProxyFor(cfg);
                return cfg;
            }
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }

        getConfigurationProxyFor(config);
        return config;
    }

    /**
     * Returning false keeps an item out of the normal write and collects it for phase 4 of save():
     * inactive change sets, baselines, component entries and configurations. Active change sets
     * are written normally. For every other item, any time check in timesToCheck is dropped.
     */
    @Override
    protected boolean doCreateNew(Item item) throws TeamRepositoryException {
        if (item instanceof ChangeSet) {
            ChangeSet cs = (ChangeSet) item;
            if (cs.isActive()) {
                return true;
            }
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        if (item instanceof Baseline || item instanceof ComponentEntry || item instanceof Configuration) {
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        timesToCheck.remove(item.getItemId());
        return true;
    }

    /**
     * Same rules as doCreateNew, except that modified configurations are not diverted here.
     */
    @Override
    protected boolean doSaveModified(Item item) throws TeamRepositoryException {
        if (item instanceof ChangeSet) {
            ChangeSet cs = (ChangeSet) item;
            if (cs.isActive()) {
                return true;
            }
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        if (item instanceof Baseline || item instanceof ComponentEntry) {
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        timesToCheck.remove(item.getItemId());
        return true;
    }
    
    /**
     * addNewInitializedItem records the workspace as modified in context and calls addLock on it.
     */
    public Workspace createWorkspace() {
        Workspace item = (Workspace) IWorkspace.ITEM_TYPE.createItem();
        addNewInitializedItem(item);
        return item;
    }
    /**
     * Versionable locks to release, grouped by stream id, then component id, then versionable id;
     * getLocksToRelease turns them into DTOs.
     */
    private final Map<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> locksToReleaseInTxn = new HashMap<UUID, Map<UUID, Map<UUID, IVersionableHandle>>>();

    /**
     * The SCM-specific item service of the called service, the same one the superclass received in
     * the constructor.
     */
    public IRepositoryItemService repositoryItemService() throws TeamRepositoryException {
        return serviceCalled.getRepositoryItemServiceForScm();
    }

    public IInternalScmItemService scmItemService() {
        return serviceCalled.getService(IInternalScmItemService.class);
    }

    /**
     * The query services and the internal SCM service come straight from the OSGi service
     * registry, everything else from the called service. A registry failure becomes an unchecked
     * RuntimeException.
     */
    public <T> T service(Class<T> serviceInterface) {
        if (serviceInterface == IQueryService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IQueryService.class, null);
            } catch (TeamServiceRegistryException e) {
                throw new RuntimeException(e);
            }
        }
        if (serviceInterface == IServerQueryService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IServerQueryService.class, null);
            } catch (TeamServiceRegistryException e) {
                throw new RuntimeException(e);
            }
        }
        if (serviceInterface == IInternalScmService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IInternalScmService.class, null);
            } catch (TeamServiceRegistryException e) {
                throw new RuntimeException(e);
            }
        }
        return serviceCalled.getService(serviceInterface);
    }

    /**
     * A later registration of the same link id replaces the earlier one; links are saved at the
     * end of save().
     */
    public void registerLinkForSave(ILink link) {
        if (link == null) {
            throw new IllegalArgumentException();
        }
        newLinksToBeSaved.put(link.getItemId(), link);
    }

    /**
     * Links are keyed by item id and deleted together in one call at the end of save().
     */
    public void registerLinksForDeletion(Collection<ILink> query) {
        if (query == null) {
            throw new IllegalArgumentException();
        }
        for (ILink link : query) {
            linksToBeRemoved.put(link.getItemId(), link);
        }
    }

    public IAbstractScmService getServiceCalled() {
        return serviceCalled;
    }

    @Override
    public void delete(IItemHandle handle) {
        if (handle instanceof ConfigurationHandle) {
            delete((ConfigurationHandle) handle);
        } else {
            // Deleting a component entry records one REMOVE_COMPONENT historic entry for it, with
            // DELETED_HASH, the logged-in contributor and the transaction time. A failure to fetch
            // the entry only skips that historic entry; the deletion still proceeds. Items created
            // in this transaction skip the lock check.
            boolean isNew = lookupNewItem(handle) != null;
            if (handle instanceof ComponentEntryHandle) {
                // create deletion entry...
                try {
                    ComponentEntry ce = (ComponentEntry) fetchLatest(handle);
                    // A repeated delete of the same entry keeps the first historic entry.
                    if (!deletedEntriesToSave.containsKey(handle.getItemId())) {
                        HistoricEntry e = new HistoricEntry(ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), HistoricEntry.DELETED_HASH, ce.getHistoricEntryIndex(), getLoggedInContributorHandle().getItemId(), getTransactionTime().getTime(), null, ce.getIndex() + 1, HistoricEntry.OperationKind.REMOVE_COMPONENT);
                        deletedEntriesToSave.put(ce.getItemId(), e);
                    }
                } catch (TeamRepositoryException e) {
                    // can't do anything with this
                }
            }
            super.delete(handle);
            if (!isNew) checkLocks(handle);
            addToModifiedDeletion(handle, itemsModifiedInContext, isNew);
        }
    }

    /**
     * Records a deletion in a per-type map. An item created in this transaction simply disappears,
     * and the type's map goes too once it is empty. An existing item is kept as a null value,
     * which readers such as lockComponents and fetchLatestOrDeletedForType treat as deleted.
     * Forgetting a new item whose type has no map is an IllegalStateException.
     */
    protected void addToModifiedDeletion(IItemHandle handle, Map<IItemType, Map<UUID, IItem>> modMap, boolean isNew) {
        Map<UUID, IItem> modified = modMap.get(handle.getItemType());
        if (modified == null) {
            if (isNew) {
                IllegalStateException ise = new IllegalStateException();
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
            modified = new HashMap<UUID, IItem>();
            modMap.put(handle.getItemType(), modified);
        }
        if (isNew) {
            // if this one was previously modified ignore it as it was a created
            // item that is now deleted ---
            modified.remove(handle.getItemId());
            if (modified.isEmpty()) {
                modMap.remove(handle.getItemType());
            }
        } else {
            modified.put(handle.getItemId(), null);
        }
    }

    /**
     * Keyed by item id, so a later state of the same item replaces the earlier one.
     */
    protected void addToModified(IItem item, Map<IItemType, Map<UUID, IItem>> modMap) {
        Map<UUID, IItem> modified = modMap.get(item.getItemType());
        if (modified == null) {
            modified = new HashMap<UUID, IItem>();
            modMap.put(item.getItemType(), modified);
        }
        modified.put(item.getItemId(), item);
    }

    /**
     * Keyed by state id rather than item id, so several superseded states of one item can coexist.
     */
    protected void addToPastStates(IItem item, Map<IItemType, Map<UUID, IItem>> modMap) {
        // use state instead of itemId
        Map<UUID, IItem> modified = modMap.get(item.getItemType());
        if (modified == null) {
            modified = new HashMap<UUID, IItem>();
            modMap.put(item.getItemType(), modified);
        }
        modified.put(item.getStateId(), item);
    }

    @Override
    public Item getWorkingCopy(Item orig) throws TeamRepositoryException {
        // Configurations change only through their proxies, and component entries only through
        // getWorkingCopy(ComponentEntry, kind), which takes an operation kind; both are rejected
        // here.
        if (orig instanceof Configuration) {
            throw new IllegalArgumentException("Should not be modifying a configuration inline");
        }
        if (orig instanceof ComponentEntry) {
            throw new IllegalArgumentException("Should not be modifying a component entry with this method");
        }
        return getWorkingCopyImpl(orig, null);
    }

    public ComponentEntry getWorkingCopy(ComponentEntry entry, HistoricEntry.OperationKind kind) throws TeamRepositoryException {
        return (ComponentEntry) getWorkingCopyImpl(entry, kind);
    }

    /**
     * Taking the first working copy of a stored item requires its lock. A workspace's time moves
     * on through getNextTime. A component entry records, once per transaction, a historic entry of
     * its state as read, with its previous last operation. Its historic index then grows by one,
     * and its last operation, deliverer and delivery date are set for this change. The result is
     * added to the context's modified items.
     */
    private Item getWorkingCopyImpl(Item orig, HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        checkRemotes(orig);
        Item result = super.getWorkingCopy(orig);
        if (!orig.isWorkingCopy()) {
            // scm items need to be locked or this is bad ---
            checkLocks(result);
            if (orig instanceof IWorkspace) {
                Workspace w = (Workspace) result;
                // time is only modified when the workspace is modified -
                w.setTime(getNextTime(w.getTime()));
            }
            // operationKind is null only for calls through getWorkingCopy(Item), which rejects
            // component entries, so ordinal() below always has a kind.
            if (orig instanceof ComponentEntry) {
                ComponentEntry ce = (ComponentEntry) result;
                if (!historicEntriesToSave.containsKey(ce.getItemId())) {
                    HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, HistoricEntry.toKind(ce.getLastOperation()));
                    historicEntriesToSave.put(ce.getItemId(), e);
                    ce.setHistoricEntryIndex(ce.getHistoricEntryIndex() + 1);
                    ce.setLastOperation(operationKind.ordinal());
                    ce.setDeliveredBy(getLoggedInContributorHandle());
                    ce.setDeliveryDate(getTransactionTime());
                }
            }
        }
        addToModified(result, itemsModifiedInContext);
        return result;
    }

    /**
     * Basis entries can only be added for an entry already being modified (a working copy). Each
     * call adds one entry and increments the historic index, and save() writes these entries last,
     * with final hashes.
     */
    public void createHistoricBasisEntry(ComponentEntry ce, HistoricEntry.OperationKind operation) throws TeamRepositoryException {
        if (!ce.isWorkingCopy()) {
            throw new IllegalArgumentException();
        }
        HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, operation);
        historicBasisEntries.add(e);
        ce.setHistoricEntryIndex(ce.getHistoricEntryIndex() + 1);
    }

    /**
     * Replicated items are read-only in this context; each remote map gives its own error message.
     */
    protected void checkRemotes(Item orig) {
        UUID itemId = orig.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote component entry");
        } else if (remoteEras.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote era");
        } else if (remoteWorkspaces.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote workspace");
        } else if (remoteChangeSets.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote active change set");
        } else if (remoteBaselineSets.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote baseline set");
        }
    }

    protected void checkRemotes(HistoryGraphNode orig) {
        String hash = orig.getHashIdentifier();
        if (remoteGraphNodes.containsKey(hash)) {
            throw new IllegalArgumentException("Should not be modifying a remote history graph node.");
        }
    }

    public boolean isRemote(HistoryGraphNode hgn) {
        if (hgn == null) {
            return false;
        }
        return remoteGraphNodes.containsKey(hgn.getHashIdentifier());
    }

    /**
     * Null counts as not remote; membership in any of the five remote maps counts as remote.
     */
    public boolean isRemote(IItemHandle h) {
        if (h == null) {
            return false;
        }
        UUID itemId = h.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            return true;
        } else if (remoteEras.containsKey(itemId)) {
            return true;
        } else if (remoteWorkspaces.containsKey(itemId)) {
            return true;
        } else if (remoteChangeSets.containsKey(itemId)) {
            return true;
        } else if (remoteBaselineSets.containsKey(itemId)) {
            return true;
        } else {
            return false;
        }

    }

    protected HistoryGraphNode getRemoteItem(String hashId) throws TeamRepositoryException {
        if (remoteGraphNodes.containsKey(hashId)) {
            return remoteGraphNodes.get(hashId);
        } else {
            return null;
        }
    }

    /**
     * Throws for a handle that is not remote, so callers test isRemote first, as doFetchLatest
     * does.
     */
    protected IItem getRemoteItem(IItemHandle h) throws TeamRepositoryException {
        UUID itemId = h.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            return remoteEntries.get(itemId);
        } else if (remoteEras.containsKey(itemId)) {
            return remoteEras.get(itemId);
        } else if (remoteWorkspaces.containsKey(itemId)) {
            return remoteWorkspaces.get(itemId);
        } else if (remoteChangeSets.containsKey(itemId)) {
            return remoteChangeSets.get(itemId);
        } else if (remoteBaselineSets.containsKey(itemId)) {
            return remoteBaselineSets.get(itemId);
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }

    @Override
    protected Item lookupRemoteItem(IItemHandle handle) {
        // Lets the superclass find replicated items through its own lookup before falling back to
        // its usual behaviour.
        UUID itemId = handle.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            return remoteEntries.get(itemId);
        } else if (remoteEras.containsKey(itemId)) {
            return remoteEras.get(itemId);
        } else if (remoteWorkspaces.containsKey(itemId)) {
            return remoteWorkspaces.get(itemId);
        } else if (remoteChangeSets.containsKey(itemId)) {
            return remoteChangeSets.get(itemId);
        } else if (remoteBaselineSets.containsKey(itemId)) {
            return remoteBaselineSets.get(itemId);
        }
        return super.lookupRemoteItem(handle);
    }

    public static long getNextTime(long time) {
        // Increments and skips 0, so the result is never 0: -1 becomes 1 and 5 becomes 6.
        // Long.MAX_VALUE wraps to Long.MIN_VALUE under Java arithmetic.
        time = time + 1;
        if (time == 0) {
            time = time + 1;
        }
        return time;
    }

    /**
     * Only locked items may be written. Component entries, workspaces, contributor SCM records and
     * change sets need their own id in lockedItems. Suspended records need the logged-in
     * contributor's SCM record to be locked. A ChangeSet item that is inactive is exempt. Handles
     * of any other kind pass without a check.
     */
    protected void checkLocks(IItemHandle item) {
        if (item instanceof ComponentEntryHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save component entry without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof WorkspaceHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save workspace without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof ContributorSCMRecordHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save contributor suspend record without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof SuspendedHandle) {
            ContributorSCMRecordHandle h = getContributorSCMRecordForAuthenticatedContributor();
            if (h == null) {
                IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            } else if (!lockedItems.contains(h.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof ChangeSetHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                // Only a full ChangeSet item shows its active flag, so a bare change set handle
                // without a lock always fails.
                if (item instanceof ChangeSet && !((ChangeSet) item).isActive()) {
                    // baseline ch/set don't require locking -
                    return;
                }
                IllegalStateException ise = new IllegalStateException("Trying to save change set without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }
    }

    public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> components, Map<IWorkspaceHandle, Collection<IComponentHandle>> lockAllActiveChangesets, Collection<IChangeSetHandle> changeSets, Collection<IWorkspaceHandle> workspacesLocked, Map<IWorkspaceHandle, Collection<IComponentHandle>> componentsLocked) throws TeamRepositoryException {

        // This overload locks no contributor records.
        lock(workspaces, components, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, Collections.EMPTY_LIST);
    }

    /**
     * Creates or reuses a node for a change set following predecessor. Rank is the predecessor's
     * rank plus one, or 0 for a root. An inactive change set may not follow a node holding an
     * active one. When the change set is an active working copy, or the predecessor's hash is not
     * final, the node gets a temporary counter hash until save() rehashes it. Otherwise it is
     * built from the change set id and, for active sets, the state id.
     */
    public HistoryGraphNode createGraphNode(IChangeSet changeSet, HistoryGraphNode predecessor) throws InternalRepositoryException {
        if (isRemote(changeSet)) {
            throw new IllegalStateException("Should not create history graph node on a remote change set");
        }
        HistoryGraphNode node = null;
        String ancestorHash;
        long rank;
        if (predecessor != null) {
            ancestorHash = predecessor.getHashIdentifier();
            rank = predecessor.getRank() + 1;
            if (!changeSet.isActive()) {
                // this is a baseline ---
                if (predecessor.containsActiveChangeSet()) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            ancestorHash = null;
            rank = 0;
        }
        if ((changeSet.isWorkingCopy() && changeSet.isActive()) || HistoryGraphUtil.checkNonNullAndNonFullHash(predecessor)) {
            // this is a way to identify a dummy, unknown node uniquely ---
            fakeGraphNodesCounter++;
            if (changeSet.isActive()) {
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(fakeGraphNodesCounter), ancestorHash, rank);
            } else {
                // baseline ---
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(fakeGraphNodesCounter), null, ancestorHash, rank);
            }
        } else {
            UUID stateId = null;
            if (changeSet.isActive()) {
                stateId = changeSet.getStateId();
            }
            node = new HistoryGraphNode(changeSet.getItemId(), stateId, ancestorHash, rank);
        }
        // Reuse by hash works only for computed hashes; counter hashes are new on every call, so
        // those nodes are always added.
        HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
        if (existing != null) {
            return existing;
        } else {
            newGraphNodes.put(node.getHashIdentifier(), node);
            newGraphNodesById.put(node.getId(), node);
        }
        return node;
    }

    /**
     * Like createGraphNode, but works from a state handle. A null state id marks an inactive
     * (baseline) change set, and only a non-final ancestor hash leads to a temporary counter hash.
     * The state id is kept on the node in both branches.
     */
    public HistoryGraphNode createGraphNodeFromStateHandle(IChangeSetHandle stateHandle, HistoryGraphNode predecessor) throws InternalRepositoryException {
        if (isRemote(stateHandle)) {
            throw new IllegalStateException("Should not create history graph node on a remote change set");
        }
        HistoryGraphNode node = null;
        String ancestorHash;
        long rank;
        if (predecessor != null) {
            ancestorHash = predecessor.getHashIdentifier();
            rank = predecessor.getRank() + 1;
            if (stateHandle.getStateId() == null) {
                // this is a baseline ---
                if (predecessor.containsActiveChangeSet()) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            ancestorHash = null;
            rank = 0;
        }
        UUID stateId = null;
        stateId = stateHandle.getStateId();
        if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
            // this is a way to identify a dummy, unknown node uniquely ---
            fakeGraphNodesCounter++;
            node = new HistoryGraphNode(stateHandle.getItemId(), Integer.toString(fakeGraphNodesCounter), stateId, ancestorHash, rank);
        } else {
            node = new HistoryGraphNode(stateHandle.getItemId(), stateId, ancestorHash, rank);
        }
        HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
        if (existing != null) {
            return existing;
        } else {
            newGraphNodes.put(node.getHashIdentifier(), node);
            newGraphNodesById.put(node.getId(), node);
        }
        return node;
    }

	/**
	 * Locks items of one type in up to MAX_LOCK_ATTEMPTS rounds. The type of the first element
	 * picks the locking method, so all items must share it. Each round asks only for the
	 * still-missing ids, reports what it obtained through _locked, and drops those ids from the
	 * request. Example: three workspaces and two rows returned, so round two asks for the third;
	 * if it is still missing after round three, ItemNotFoundException is raised.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IItemHandle> void lockAndVerify(Collection<T> _items, Collection<T> _locked) throws TeamRepositoryException {
		if (_items == null || _items.size() == 0)
			return;

		final IItemType itemType = _items.iterator().next().getItemType();

		// set of items we still need to acquire lock on
		Map<UUID, T> toAcquire = new HashMap<UUID, T>();
		for (T item : _items) 
			toAcquire.put(item.getItemId(), item);

		// these are temporary receptacles for the items we have managed
		// to lock at any point int time in the current retry loop.
		List<T> received = new ArrayList<T>(_items.size());

		for(int ii = 0; ii < MAX_LOCK_ATTEMPTS && toAcquire.size() > 0; ii++){			
			if(IWorkspace.ITEM_TYPE.equals(itemType))
				lockWorkspaces((Collection<IWorkspaceHandle>)toAcquire.values(), (Collection<IWorkspaceHandle>)received);
			else if(IContributor.ITEM_TYPE.equals(itemType))
				lockContributors((Collection<IContributorHandle>)toAcquire.values(), (Collection<IContributorHandle>)received);
			else if(IChangeSet.ITEM_TYPE.equals(itemType))
				lockChangeSets((Collection<IChangeSetHandle>)toAcquire.values(), (Collection<IChangeSetHandle>)received);
			else if(ScmPackage.eINSTANCE.getContributorSCMRecord().getName().equals(itemType.getName()) && "com.ibm.team.scm".equals(itemType.getNamespaceURI()))
				lockContributorRecords((Collection<ContributorSCMRecordHandle>)toAcquire.values(), (Collection<ContributorSCMRecordHandle>)received);
			else
				throw new IllegalArgumentException();
			
			if(_locked != null) // return info on which items we successfully locked
				_locked.addAll(received);
			
			// Equal sizes mean that every requested item came back in this round.
			if (received.size() != toAcquire.size() ){ // keep only the items that are still missing
				for (T t : received)
					toAcquire.remove(t.getItemId());				
				received.clear();
			}
			else
				toAcquire.clear();
		}
		if (toAcquire.size() > 0) {
			// items still not locked after the retries are treated as not found
			throw new ItemNotFoundException(Messages.getString("ScmTransactionContext.4"));
		}
	}
	
	/**
	 * Locks component entries per workspace, with the same retry rounds. Handles are first
	 * canonicalized so that one object stands for each id, because toAcquire and its component
	 * sets are keyed by handle objects. A null component collection requests every entry of the
	 * workspace; an empty one requests nothing. Locked components go to
	 * _retWorkspacesAndComponents and, when requested, the entries' graph node hashes go to
	 * _retHistoryGraphNodesHandles.
	 */
	@SuppressWarnings("unchecked")
	protected void lockAndVerifyComponents(Map<IWorkspaceHandle, Collection<IComponentHandle>> components, Map<IWorkspaceHandle, Collection<IComponentHandle>> _retWorkspacesAndComponents, Map<UUID, Map<UUID, String>> _retHistoryGraphNodesHandles) throws TeamRepositoryException {
			
		if(components == null || components.isEmpty())
			return;	
		
		Map<UUID, IItemHandle> handles = new HashMap<UUID, IItemHandle>();
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toAcquire = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		
		for(Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : components.entrySet()) {
			IWorkspaceHandle workspace = e.getKey();
			if(handles.containsKey(workspace.getItemId())) {
				workspace = (IWorkspaceHandle)handles.get(workspace.getItemId());
			} else {
				handles.put(workspace.getItemId(), workspace);
			}
			
			Collection<IComponentHandle> comps = e.getValue();
			if(comps == null) {
				toAcquire.put(workspace, null);
			} else if(comps.size() > 0) {
				// Values in toAcquire are either null or HashSets created just below, so the cast
				// holds.
				Set<IComponentHandle> cs = (Set<IComponentHandle>)toAcquire.get(workspace);
				if(cs == null) {
					cs = new HashSet<IComponentHandle>();
					toAcquire.put(workspace, cs);
				}
				for(IComponentHandle component : comps) {
					if(handles.containsKey(component.getItemId())) {
						cs.add((IComponentHandle)handles.get(component.getItemId()));
					} else {
						cs.add(component);
						handles.put(component.getItemId(), component);
					}
				}
			}
		}
		
		
		Map<IWorkspaceHandle, Collection<IComponentHandle>> receivedComponents = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>(); 
		Map<UUID, Map<UUID, String>> receivedHistoryGraphNodes = null;
		if(_retHistoryGraphNodesHandles != null)
			receivedHistoryGraphNodes = new HashMap<UUID, Map<UUID, String>>();
		
		for(int ii = 0; ii < MAX_LOCK_ATTEMPTS && toAcquire.size() > 0; ii++) {			
			lockComponents(toAcquire, receivedComponents, receivedHistoryGraphNodes);
		
			for(Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : receivedComponents.entrySet()) {
				// Rows come back as new handles; this map returns the canonical workspace handle
				// used as the key in toAcquire.
				final IWorkspaceHandle workspace = (IWorkspaceHandle)handles.get(e.getKey().getItemId());
				final Collection<IComponentHandle> cs = e.getValue();
				final Set<IComponentHandle> requestedComponents = (Set<IComponentHandle>)toAcquire.get(workspace);
				// A whole-workspace request (null set) is satisfied by any row for that workspace.
				if(requestedComponents != null) {
					for (IComponentHandle c : cs) {
						requestedComponents.remove(handles.get(c.getItemId()));
					}
					if (requestedComponents.size() == 0)
						toAcquire.remove(workspace);
				} else {
					toAcquire.remove(workspace);
				}
			
				if(_retWorkspacesAndComponents != null) {
					Collection<IComponentHandle> resultComponents = _retWorkspacesAndComponents.get(workspace);
					if(resultComponents == null) {
						resultComponents = new ArrayList<IComponentHandle>();
						_retWorkspacesAndComponents.put(workspace, resultComponents);
					}
					resultComponents.addAll(cs);
				}
			}
			
			receivedComponents.clear();
			
			if(_retHistoryGraphNodesHandles != null) {
				for(Map.Entry<UUID, Map<UUID, String>> e : receivedHistoryGraphNodes.entrySet()) {
					final UUID workspaceId = e.getKey();
					final Map<UUID, String> changes = e.getValue();
					Map<UUID, String> resultHandles = _retHistoryGraphNodesHandles.get(workspaceId);
					if(resultHandles == null) {
						resultHandles = new HashMap<UUID, String>();
						_retHistoryGraphNodesHandles.put(workspaceId, resultHandles);
					}
					resultHandles.putAll(changes);
				}
				
				receivedHistoryGraphNodes.clear();
			}
		}
		
		// Only specific component requests raise an error; a whole-workspace request that returned
		// no rows is accepted.
		if (toAcquire.size() > 0) {
			// components still not locked after the retries are treated as not in the workspace
			for(Collection<IComponentHandle> entry : toAcquire.values()) {
				if(entry != null && entry.size() > 0) {
					throw new ComponentNotInWorkspaceException(Messages.getString("ScmTransactionContext.3"));
				}
			}
		}
	}
	
	
	/* 
	 * Acquires all the locks of the transaction; may only be called once.
	 * Locks that could not be acquired are retried up to three times.
	 */
	public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> workspacesAndComponents, Map<IWorkspaceHandle, Collection<IComponentHandle>> allActiveChangesets, Collection<IChangeSetHandle> changeSets, 
			Collection<IWorkspaceHandle> _retWorkspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> _retWorkspacesAndComponents, List<? extends IContributorHandle> contributors) throws TeamRepositoryException {
		// Locks in this order: workspaces, component entries, contributor SCM records, then change
		// sets. When active change sets are requested, component locking also reports each entry's
		// graph node hash. The change sets are then collected by walking each hash's ancestors
		// while the nodes hold active change sets, and they join any explicit change sets in the
		// final lock.
		if (ranLock) {
		    IllegalStateException ise = new IllegalStateException("Can only acquire once");
		    getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		// Set before any lock is attempted, so even a call that fails blocks a second call.
		ranLock = true;
		
		lockAndVerify(workspaces, _retWorkspaces);
		
		Map<UUID, Map<UUID, String>> historyGraphNodesHandles = null;
    	if(allActiveChangesets != null && !allActiveChangesets.isEmpty()) {
    		historyGraphNodesHandles = new HashMap<UUID, Map<UUID, String>>();
    	}

        lockAndVerifyComponents(workspacesAndComponents, _retWorkspacesAndComponents, historyGraphNodesHandles);

        if(contributors != null && !contributors.isEmpty()) {
        	lockContributorSCMRecord(contributors);
        }
		
    	if(historyGraphNodesHandles != null && !historyGraphNodesHandles.isEmpty()) {
    		Set<UUID> cm = new HashSet<UUID>();
    		List<IChangeSetHandle> activeChangeSets = new ArrayList<IChangeSetHandle>();
    		for(Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> entry : allActiveChangesets.entrySet()) {
    			final IWorkspaceHandle ws = entry.getKey();
    			// Active change sets may be requested only for workspaces whose components are
    			// also being locked.
    			if(!workspacesAndComponents.containsKey(ws)) {
    			    IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
    			    getLog().error(LogMessageUtil.getISEMessage(), ise);
    			    throw ise;
    			}
    			final Map<UUID, String> locked = historyGraphNodesHandles.get(ws.getItemId());
    			final Collection<IComponentHandle> locking = workspacesAndComponents.get(ws); // components to be locked in the workspace or null for all components
    			final Collection<IComponentHandle> c = entry.getValue(); // components for which we want all the active changesets
    			
    			// For a specific component list, every component named for active change sets must
    			// be among those locked. cm is non-empty only right before the throw, so it is
    			// empty at the start of every iteration.
    			if(locking != null && c != null && !c.isEmpty()) { // verify that all components in active changesets are locked
	    			for(IComponentHandle ch : c) {
	    				cm.add(ch.getItemId());
	    			}
	    			for(IComponentHandle ch : locking) {
	    				cm.remove(ch.getItemId());
	    			}
	    			if(!cm.isEmpty()) {
	    			    IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
	    			    getLog().error(LogMessageUtil.getISEMessage(), ise);
	    			    throw ise;
	    			}
    			}
    			
    			if(locked == null || locked.isEmpty())
    				continue;
    			
    			// A null component collection requests the active change sets of every component
    			// locked in the workspace.
    			if(c == null) {
    				// all the active changesets from all the components
    				for(String hgn : locked.values()) {
    					Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(hgn);
    					try {
	    					// The walk stops at the first node without an active change set; 5 is
	    					// only a size hint for the iterator.
	    					while(iterator.hasNext(5)) {
	    						HistoryGraphNode node = iterator.next(5);
	    						if(node.containsActiveChangeSet()) {
	    							activeChangeSets.add(node.getChangeSetHandle());
	    						} else {
	    							break;
	    						}
	    					}
    					} finally {
    						iterator.close();
    					}
    				}
    			} else {
    				for(IComponentHandle componentHandle : c) {
    					final String componentEntryHGN = locked.get(componentHandle.getItemId());
    					if(componentEntryHGN == null)
    						continue;
    					Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(componentEntryHGN);
    					try {
	    					while(iterator.hasNext(5)) {
	    						HistoryGraphNode node = iterator.next(5);
	    						if(node.containsActiveChangeSet()) {
	    							activeChangeSets.add(node.getChangeSetHandle());
	    						} else {
	    							break;
	    						}
	    					}
    					} finally {
    						iterator.close();
    					}
    				}
    			}
    		}
    		if(!activeChangeSets.isEmpty()) {
    			if(changeSets == null || changeSets.isEmpty()) {
    				changeSets = activeChangeSets;
    			} else {
    				changeSets = new ArrayList<IChangeSetHandle>(changeSets);
    				changeSets.addAll(activeChangeSets);
    			}
    		}
    	}


		// Explicit and collected change sets are locked last, after the workspace, component and
		// contributor locks have succeeded.
		lockAndVerify(changeSets, null);
	}

	@Override
	public void initAndAddNewItem(ManagedItem item) throws TeamRepositoryException {
		// A contributor SCM record can be created only when its contributor is set and that
		// contributor's id has been locked. Every new item is marked application-managed.
		if(item instanceof ContributorSCMRecord) {
			ContributorSCMRecord record = (ContributorSCMRecord) item;
			if (record.getContributor() == null) {
			    IllegalStateException ise = new IllegalStateException("Cannot initNew a contributor scm record without a contributor being set");
			    getLog().error(LogMessageUtil.getISEMessage(), ise);    
				throw ise;
			}
			if (!lockedItems.contains(record.getContributor().getItemId().getUuidValue())) {
			    IllegalStateException ise = new IllegalStateException("Trying to create contributor scm record without holding a lock on the contributor");
			    getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise;
			}
		}
		super.initAndAddNewItem(item);
		item.setContextId(IContext.APPLICATION_MANAGED);
	}

	/**
	 * Contributors that have an SCM record get the record locked. Those without one get the
	 * contributor locked first and are then looked up again. If there is still no record, one is
	 * created with suspend, lock and pending times of 1; if a record exists by then, it is locked
	 * together with the others.
	 */
	protected void lockContributorSCMRecord(List<? extends IContributorHandle> lockContributors) throws TeamRepositoryException {
		// first lock the actual contributors, in case records have to be created as well
		List<IContributorHandle> contributors = new ArrayList<IContributorHandle>();
		List<ContributorSCMRecordHandle> contribRecords = new ArrayList<ContributorSCMRecordHandle>();
		
		for(IContributorHandle contributor : lockContributors) {
			ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
			if(csr == null) {
				contributors.add(contributor);
			} else {
				contribRecords.add(csr);
			}
		}
		
		if(!contributors.isEmpty()) {
			lockAndVerify(contributors, null);
			for(IContributorHandle contributor : contributors) {
				ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
				if(csr == null) {
					ContributorSCMRecord rec = ScmFactory.eINSTANCE.createContributorSCMRecord();
					rec.setContributor(contributor);
					initAndAddNewItem(rec);
					final long initialTime = 1;
					rec.setContributor(contributor);
					rec.setSuspendTime(initialTime);
					rec.setLockTime(initialTime);
					rec.setPendingTime(initialTime);
					csr = rec;
				} else {
					contribRecords.add(csr);
				}
			}
		}
		
		if(!contribRecords.isEmpty()) {
			lockAndVerify(contribRecords, null);
		}
	}
	
	/**
	 * Records already locked are reported as locked without a query; the rest are locked by item
	 * id through LockingHandler, which inserts "(?, ..., ?)" between the prefix and the suffix
	 * built here.
	 */
	protected void lockContributorRecords(Collection<ContributorSCMRecordHandle> csrs, Collection<ContributorSCMRecordHandle> locked) throws TeamRepositoryException {
		if (!lockedItems.isEmpty()){
			List<ContributorSCMRecordHandle> reduced = new ArrayList<ContributorSCMRecordHandle>();
			for (ContributorSCMRecordHandle csr : csrs) {
				if (!lockedItems.contains(csr.getItemId().getUuidValue()))
					reduced.add(csr);
				else if (locked != null)
					locked.add(csr);
			}
			if (reduced.isEmpty())
				return;
			csrs = reduced;
		} // else no reduction needed since there is nothing to filter out
		if (!csrs.isEmpty()) {
			// Without the table hint the statement reads "select w.ID from TABLE w where w.ID in
			// (?, ?) for update of ID", followed by any provider suffixes.
			StringBuilder preStmtBuilder = new StringBuilder("select w."); //$NON-NLS-1$
			preStmtBuilder.append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" from ") //$NON-NLS-1$
					.append(CONTRIBUTOR_SUSPEND_RECORD_TABLE).append(" w "); //$NON-NLS-1$
			if (lockingPerTable )
				preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			
			preStmtBuilder.append("where w.") //$NON-NLS-1$
					.append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" in "); //$NON-NLS-1$
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(" for update of ").append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL); //$NON-NLS-1$
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs"); //$NON-NLS-1$
					if (needsLockStatementToLock)
						postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
				}
			}
			String postStmt = postStmtBuilder.toString();
			
			int maxParmForInOperation = service( IScmQueryService.class ).getMaxParmForInOperation();
			LockingHandler<ContributorSCMRecordHandle> handler = new LockingHandler<ContributorSCMRecordHandle>(preStmt, postStmt, maxParmForInOperation){
				@Override
				protected ContributorSCMRecordHandle createHandle(UUID id) {
					ContributorSCMRecordHandle csr = ScmFactory.eINSTANCE.createContributorSCMRecordHandle();
					csr.setItemId(id);
					return csr;
				}
			};
			handler.lock(txMediator, csrs, locked);
		}
	}
	
	
	/**
	 * Contributor locks are taken on rows of the contributor identities table, matching
	 * contributor item ids against its id column. Ids already locked skip the query and go
	 * straight into locked, which must then be non-null; lockAndVerify always passes its list.
	 */
	protected void lockContributors(Collection<IContributorHandle> contributorsToLock, Collection<IContributorHandle> locked) throws TeamRepositoryException {
		if (contributorsToLock == null || contributorsToLock.isEmpty())
			return;
		// reduce the set of items to watch on from the ones already locked
		if (!lockedItems.isEmpty()) {
			List<IContributorHandle> toLock = new ArrayList<IContributorHandle>(contributorsToLock.size());
			for (IContributorHandle h : contributorsToLock) {
				if (!lockedItems.contains(h.getItemId().getUuidValue()))
					toLock.add(h);
				else
					locked.add(h);
			}
			contributorsToLock = toLock;
		} // else no reduction needed since there is nothing to filter out
		
		if (!contributorsToLock.isEmpty()) {
			StringBuilder preStmtBuilder = new StringBuilder("select"); //$NON-NLS-1$
			preStmtBuilder.append("\tw.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" from ").append(CONTRIBUTOR_RECORD_IDENTITIES_TABLE).append(" w "); //$NON-NLS-1$ //$NON-NLS-2$
			if (lockingPerTable )
				preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append("where").append(" w.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" in "); //$NON-NLS-1$ //$NON-NLS-2$
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
			postStmtBuilder.append(" for update of ").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).toString(); //$NON-NLS-1$
			if (needsIsolationLevelChangeForLocking) {
				postStmtBuilder.append(" with rs"); //$NON-NLS-1$
				if (needsLockStatementToLock)
					postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
				}
			}
			String postStmt = postStmtBuilder.toString();
			
			int maxParmForInOperation = service( IScmQueryService.class ).getMaxParmForInOperation();
			LockingHandler<IContributorHandle> handler = new LockingHandler<IContributorHandle>(preStmt, postStmt, maxParmForInOperation){
				@Override
				protected IContributorHandle createHandle(UUID id) {
					return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, contributorsToLock, locked);
		}
	}
	
	/**
	 * Locks the given change sets in the database.
	 * 
	 * Change sets that have already been locked within this transaction are not locked again;
	 * they are simply added to the locked collection.
	 * 
	 * If there is even one change set left that needs to be locked, the database is queried
	 * to do the actual lock.
	 * 
	 * @param changeSetsToLock
	 * @param locked
	 * @throws TeamRepositoryException
	 */
	protected void lockChangeSets(Collection<IChangeSetHandle> changeSetsToLock, Collection<IChangeSetHandle> locked) throws TeamRepositoryException {
		if (changeSetsToLock == null || changeSetsToLock.isEmpty()) {
			// don't attempt to lock this, it's empty anyways
		} else {
			if (!lockedItems.isEmpty()) {
				List<IChangeSetHandle> toLock = new ArrayList<IChangeSetHandle>(changeSetsToLock.size());
				for (IChangeSetHandle h : changeSetsToLock) {
					if (lockedItems.contains(h.getItemId().getUuidValue())) {
						if (locked != null) {
							locked.add(h);
						}
					} else {
						toLock.add(h);
					}
				}
				changeSetsToLock = toLock;
			}
			if (!changeSetsToLock.isEmpty()) {
				// Same statement pattern as the other locking methods: a prefix with the optional
				// table hint, placeholders added by LockingHandler, then the provider-dependent
				// suffix.
				StringBuilder preStmtBuilder = new StringBuilder(32);
				preStmtBuilder.append("select"); //$NON-NLS-1$
				preStmtBuilder.append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" from ").append(CHANGE_SET_TABLE).append(" w "); //$NON-NLS-1$ //$NON-NLS-2$
				if (lockingPerTable) {
					preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
				}
				preStmtBuilder.append("where").append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" in "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String preStmt = preStmtBuilder.toString();
				
				StringBuilder postStmtBuilder = new StringBuilder(16);
				if (!lockingPerTable) {
					postStmtBuilder.append(" for update of ").append(CHANGE_SET_ITEM_ID_COL); //$NON-NLS-1$
					if (needsIsolationLevelChangeForLocking) {						
						postStmtBuilder.append(" with rs"); //$NON-NLS-1$
						if (needsLockStatementToLock) {
							postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
						}						
					}
				}
				String postStmt = postStmtBuilder.toString();				
				int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
				LockingHandler<IChangeSetHandle> handler = new LockingHandler<IChangeSetHandle>(preStmt, postStmt, maxParmForInOperation) {
					
					@Override
					protected IChangeSetHandle createHandle(UUID id) {
						return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null);
					}
				};
				
				handler.lock(txMediator, changeSetsToLock, locked);				
			}
		}
		
	}
	
	/**
	 * Locks the component entries of the given workspace and component pairs.
	 * 
	 * Component entries that have been modified in context are treated as locked already and
	 * are served from there. All others are locked in the database.
	 * 
	 * A null component collection for a workspace means that all component entries of that
	 * workspace are locked.
	 * 
	 * The locked components are added to componentsLocked and their history graph nodes to
	 * historyGraphNodesLocked, where these are not null.
	 */
	protected void lockComponents(Map<IWorkspaceHandle, Collection<IComponentHandle>> components, Map<IWorkspaceHandle, Collection<IComponentHandle>> componentsLocked, Map<UUID, Map<UUID, String>> historyGraphNodesLocked) throws TeamRepositoryException {
		// first check, whether this is in the set of items modified in the current context
		Set<String> processedComponentEntries = new HashSet<String>();
		if (components==null || components.isEmpty()) {
			// that's fine, basically means no locking of any components
		} else {
			IItemType componentEntryType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());
			Map<UUID, Map<UUID, ComponentEntry>> locked = new HashMap<UUID, Map<UUID, ComponentEntry>>();
			// Covers entries modified earlier in the transaction and in this context. Every id
			// seen here goes into processedComponentEntries, deleted ones (null values) included,
			// so the query below ignores rows for them.
			Map<UUID, ? extends IItemHandle> modified = getModifiedItems(componentEntryType);
			for (Map.Entry<UUID, ? extends IItemHandle> en : modified.entrySet()) {
				processedComponentEntries.add(en.getKey().getUuidValue());				
				IItemHandle h = en.getValue();				
				if (h == null) {
					// indicates that it has somehow been deleted
				} else {
					ComponentEntry e = (ComponentEntry) h;					
					Map<UUID, ComponentEntry> cmp = locked.get(e.getWorkspace().getItemId());
					if (cmp == null) {
						cmp = new HashMap<UUID, ComponentEntry>();
						locked.put(e.getWorkspace().getItemId(), cmp);
					}
					cmp.put(e.getComponent().getItemId(), e);
				}
			}
			
			Map<String, IItemHandle> handles = new HashMap<String, IItemHandle>();
			
			if (!locked.isEmpty()) {
				// first we use what we found in context
				Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
				for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : components.entrySet()) {
					Collection<IComponentHandle> c = e.getValue();
					if (c == null) {
						// all components of the workspace, must be locked in the database
						toLock.put(e.getKey(), null);
					} else if (c.isEmpty()) {
						// do not have to lock anything
					} else {
						IWorkspaceHandle w = e.getKey();
						Map<UUID, ComponentEntry> cmpL = locked.get(w.getItemId());
						if (cmpL != null) {							
							IWorkspaceHandle ws = (IWorkspaceHandle) handles.get(w.getItemId().getUuidValue());
							if (ws == null) {
								ws = w;
								handles.put(w.getItemId().getUuidValue(), w);
							}
							for (IComponentHandle cmp : c) {
								IComponentHandle cmpH = (IComponentHandle) handles.get(cmp.getItemId().getUuidValue());
								if (cmpH == null) {
									cmpH = cmp;
									handles.put(cmp.getItemId().getUuidValue(), cmp);
								}								
								ComponentEntry ce = cmpL.get(cmp.getItemId());
								if (ce != null) {
									// modified in context, so it counts as locked
									if (componentsLocked != null) {
										Collection<IComponentHandle> cL = componentsLocked.get(ws);
										if (cL == null) {
											cL = new ArrayList<IComponentHandle>();
											componentsLocked.put(ws, cL);
										}
										cL.add(cmpH);
									}
									if (historyGraphNodesLocked != null) {
										Map<UUID, String> cL = historyGraphNodesLocked.get(ws.getItemId());
										if (cL == null) {
											cL = new HashMap<UUID, String>();
											historyGraphNodesLocked.put(ws.getItemId(), cL);
										}
										cL.put(cmpH.getItemId(), ce.getHistoryGraphNode());
									}
								} else {
									Collection<IComponentHandle> componentsToLock = toLock.get(ws);
									if (componentsToLock == null) {
										componentsToLock = new ArrayList<IComponentHandle>(c.size());
										toLock.put(ws, componentsToLock);
									}
									componentsToLock.add(cmpH);									
								}
							}
						} else {
							// nothing in context, so lock it in the database
							toLock.put(w, c);
						}
					}
					// The for-each loop iterates over the entry set it captured from the original
					// map, so reassigning components inside the loop does not disturb it.
					// Afterwards components holds only what still needs the database.
					components = toLock;
				}
			}
			
			// If the context satisfied every request, components is empty and no query runs.
			if (!components.isEmpty() ) {
				// now write the locking query.
				int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
				
				// Ids are written into the SQL text as quoted literals. Columns 2 and 3 are
				// selected only when the caller wants components back, and column 4 only when
				// graph node hashes are wanted. Each workspace becomes one parenthesized condition
				// joined to the others by "or"; a null component list matches the whole workspace.
				StringBuilder stmtQuery = new StringBuilder(2048);
				// candidate query:
				// select jjb_cid from scm_componen_entry ce where ce.WORKSPACE_ITEM_ID = 'AB34' and ce.COMPONENT_ITEM_ID in ('12', '54', '56', 'AC')
				stmtQuery.append("select"); //$NON-NLS-1$
				stmtQuery.append("\tce.").append(COMPONENT_ENTRY_ITEM_ID_COL);
				if (componentsLocked != null || historyGraphNodesLocked != null) {
					stmtQuery.append(", ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(",\tce.").append(COMPONENT_ENTRY_WORKSPACE_COL); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (historyGraphNodesLocked != null) {
					stmtQuery.append(", ce.").append(COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL); //$NON-NLS-1$
				}
				stmtQuery.append(" from ").append(COMPONENT_ENTRY_TABLE).append(" ce "); //$NON-NLS-1$ //$NON-NLS-2$
				if (lockingPerTable) {
					stmtQuery.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
				}
				stmtQuery.append("where "); //$NON-NLS-1$
				boolean first = true;
				for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : components.entrySet()) {
					Collection<IComponentHandle> c = e.getValue();
					if (c != null && c.isEmpty()) {
						continue;
					}
					if (first) {
						first = false;
					} else {
						stmtQuery.append(" or "); //$NON-NLS-1$
					}
					stmtQuery.append(" (ce.").append(COMPONENT_ENTRY_WORKSPACE_COL).append("='").append(e.getKey().getItemId().getUuidValue()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (c != null) {
						stmtQuery.append(" and (ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in ("); //$NON-NLS-1$ //$NON-NLS-2$
						boolean firstC = true;
						int counter = 1;
						for (IComponentHandle ch : c) {
							// Long component lists are split into several in-lists joined by "or".
							// The counter starts at 1, so the first list holds one id fewer: with
							// a maximum of 3 and ids a, b, c, d, the text becomes (ce.C in ('a',
							// 'b') or ce.C in ('c', 'd')), where C is the component column.
							if (counter==maxParmForInOperation) {
								stmtQuery.append(") or ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in ("); //$NON-NLS-1$ //$NON-NLS-2$
								firstC = true;
								counter = 0;
							}
							counter++;
							if (firstC) {
								firstC = false;
							} else {
								stmtQuery.append(", "); //$NON-NLS-1$
							}
							stmtQuery.append("'").append(ch.getItemId().getUuidValue()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						stmtQuery.append("))"); //$NON-NLS-1$
					}
					stmtQuery.append(")"); //$NON-NLS-1$
				}
				if (!lockingPerTable) {
					stmtQuery.append(" for update of ").append(COMPONENT_ENTRY_ITEM_ID_COL); //$NON-NLS-1$
					if (needsIsolationLevelChangeForLocking) {
						stmtQuery.append(" with rs"); //$NON-NLS-1$
						if (needsLockStatementToLock) {
							stmtQuery.append(" use and keep update locks"); //$NON-NLS-1$
						}						
					}
				}
				// first is still true when every workspace had an empty list; in that case no
				// statement runs.
				if (!first) {
					try {
						// now finally run the locking query
						IDbProvider provider = txMediator.getProvider();
						Connection conn = txMediator.getTxConnection();
						Statement stmt = conn.createStatement();
						try {
							ResultSet rs = stmt.executeQuery(stmtQuery.toString());
							try {
								while (rs.next()) {
									String id = rs.getString(1);
									// Rows for entries already handled from context are neither
									// locked again nor reported.
									if (!processedComponentEntries.contains(id)) {
										lockedItems.add(id);

										String componentId;
										String workspaceId;
										if (componentsLocked == null && historyGraphNodesLocked == null) {
											componentId = null;
											workspaceId = null;
										} else {
											componentId = rs.getString(2);
											workspaceId = rs.getString(3);
										}
										
										if (componentsLocked != null) {
											IComponentHandle cmp = (IComponentHandle) handles.get(componentId);
											if (cmp == null) {
												cmp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentId), null);
												handles.put(componentId, cmp);
											}								
											IWorkspaceHandle ws = (IWorkspaceHandle) handles.get(workspaceId);
											if (ws == null) {
												ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceId), null);
												handles.put(workspaceId, ws);
											}
											Collection<IComponentHandle> cL = componentsLocked.get(ws);
											if (cL == null) {
												cL = new ArrayList<IComponentHandle>();
												componentsLocked.put(ws, cL);
											}
											cL.add(cmp);
										}
										if (historyGraphNodesLocked != null) {
											UUID wsId = UUID.valueOf(workspaceId);
											UUID cmpId = UUID.valueOf(componentId);
											Map<UUID, String> cL = historyGraphNodesLocked.get(wsId);
											if (cL == null) {
												cL = new HashMap<UUID, String>();
												historyGraphNodesLocked.put(wsId, cL);
											}
											// The provider converts the stored hash text before it
											// is returned.
											cL.put(cmpId, provider.convertOutputStringData(rs.getString(4)));
										}
									}
								}
								rs.close();
								rs = null;
							} finally {
								if (rs != null) {
									try {
										rs.close();
									} catch (SQLException ex) {
										serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
									}
								}
							}
							stmt.close();
							stmt = null;
						} finally {
							if (stmt != null) {
								try {
									stmt.close();
								} catch (SQLException ex) {
									serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
								}
							}
						}
					} catch (SQLException ex) {
						serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
						InternalRepositoryException cause = new InternalRepositoryException("Exception for query \""+stmtQuery.toString()+"\"", ex); //$NON-NLS-1$ //$NON-NLS-2$
						// A retryable SQL error becomes a LockTimeoutException, so callers can
						// tell timeouts from other failures.
						if (txMediator.getProvider().isRetryable(ex)) {
							throw createLockTimeoutException(cause);
						}
						throw cause;
					}
				}
			}
		}
	}
	
	
	/**
	 * The following algorithm is used to lock the workspaces:
	 * 
	 * -> we determine whether the workspace has already been locked
	 * in which case we don't lock it again, if this is the case, we add it to the list of locked items as a convenience
	 * and continue
	 * -> if not, then we have to lock it
	 */
	protected void lockWorkspaces(Collection<IWorkspaceHandle> workspacesToLock, Collection<IWorkspaceHandle> locked) throws TeamRepositoryException {
		if (workspacesToLock == null || workspacesToLock.isEmpty()) {
			// don't attempt to lock this, it's empty anyways
		} else {
			// Workspaces already locked are reported as locked without being queried again.
			if (!lockedItems.isEmpty()) {
				List<IWorkspaceHandle> toLock = new ArrayList<IWorkspaceHandle>(workspacesToLock.size());
				for (IWorkspaceHandle h : workspacesToLock) {
					if (lockedItems.contains(h.getItemId().getUuidValue())) {
						if (locked != null) {
							locked.add(h);
						}
					} else {
						toLock.add(h);
					}
				}
				workspacesToLock = toLock;
			}			
			if (!workspacesToLock.isEmpty()) {
			
				int size = workspacesToLock.size();		
				if (size==0) {				
					// no need to, 
				} else {
					StringBuilder preStmtBuilder = new StringBuilder(32);
					preStmtBuilder.append("select"); //$NON-NLS-1$
					preStmtBuilder.append("\tw.").append(WORKSPACE_ITEM_ID_COL).append(" from ").append(WORKSPACE_TABLE).append(" w ");  //$NON-NLS-1$ //$NON-NLS-2$
					if (lockingPerTable) {
						preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
					}
					preStmtBuilder.append("where").append("\tw.").append(WORKSPACE_ITEM_ID_COL).append(" in "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					String preStmt = preStmtBuilder.toString();					

					StringBuilder postStmtBuilder = new StringBuilder(16);
					if (!lockingPerTable) {
						postStmtBuilder.append(" for update of ").append(WORKSPACE_ITEM_ID_COL); //$NON-NLS-1$
						if (needsIsolationLevelChangeForLocking) {
							postStmtBuilder.append(" with rs"); //$NON-NLS-1$
							if (needsLockStatementToLock) {
								postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
							}											
						}
					}
					String postStmt = postStmtBuilder.toString();									
					
					int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
					LockingHandler<IWorkspaceHandle> handler = new LockingHandler<IWorkspaceHandle>(preStmt, postStmt, maxParmForInOperation) {
						
						@Override
						protected IWorkspaceHandle createHandle(UUID id) {
							return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(id, null);
						}
					};
					
					handler.lock(txMediator, workspacesToLock, locked);				
					
				}
			}	
		}
		
	}

	protected void addLock(IItemHandle h) {
		// Only these four handle kinds are tracked in lockedItems; anything else is ignored.
		if (h instanceof ComponentEntryHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		} else if (h instanceof WorkspaceHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		} else if (h instanceof ContributorSCMRecordHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		} else if (h instanceof ChangeSetHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		}
	}

	@Override
	protected void addNewInitializedItem(ManagedItem item) {
		// New items count as modified in context and, for the tracked kinds, as locked, so
		// checkLocks accepts them.
		super.addNewInitializedItem(item);
		item.setContextId(IContext.APPLICATION_MANAGED);
		addToModified(item, itemsModifiedInContext);
		addLock(item);
	}

	@Override
	public void removeFromCache(IItemHandle handle) {
		// Cached SCM data for the current transaction is dropped too. A failure there is rethrown
		// unchecked because this override cannot declare TeamRepositoryException.
		super.removeFromCache(handle);
		ICachePropertiesService cps = service(ICachePropertiesService.class);
		try {
			cps.clearCaches(service(IInternalTransactionService.class).getCurrentTransactionStatus());
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}
	

	@Override
	public void forgetNewItem(IItemHandle item) throws TeamRepositoryException {
		// Also removes the item from the context map, dropping the type's entry once it is empty.
		super.forgetNewItem(item);
		addToModifiedDeletion(item, itemsModifiedInContext, true);
	}
	

	/**
	 * Checks, whether the given monitor is cancelled or not.
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public void checkCancelled(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		ScmProgressMonitor.checkCancelled(serviceCalled.getService(IRepositoryItemService.class), monitor);
	}

	/**
	 * this method is used to retrieve the items of the given type that have been modified
	 * 
	 * this merges everything modified in this transaction
	 * with everything modified in context
	 * 
	 * @param type
	 * @return
	 */
	public Map<UUID, ? extends IItemHandle> getModifiedItems(IItemType type) {
		// Context entries override transaction entries with the same id. When only one source has
		// entries it is returned directly, the transaction map wrapped read-only. Otherwise a new
		// merged map is built, sized for both so it resizes at most once.
		Map<UUID, ? extends IItemHandle> context = getItemsModifiedInContext(type);	
		Map<UUID, IItem> modified = itemsModifiedInTransaction.get(type);
		if (modified == null) {
			return context;
		} else if (context.isEmpty()) {
			return Collections.unmodifiableMap(modified);
		} else {
			Map<UUID, IItemHandle> inContext = new HashMap<UUID, IItemHandle>((int) ((context.size()+modified.size())/.75)); // guarantees at most one resize operation
			inContext.putAll(modified);
			inContext.putAll(context);
			return inContext;
		}
	}

    public Collection<HistoryGraphNode> getNewHistoryGraphNodes() {
        // A live view of the map's values; after save() one node may appear twice, under its old
        // and its new hash.
        return this.newGraphNodes.values();
    }

    public Map<UUID, ? extends IItemHandle> getNonCurrentStatesInTransaction(
            IItemType type) {
        // Keyed by state id and returned as the live map, not a copy.
        Map<UUID, IItem> map = pastStatesProducedInTransaction.get(type);
        if (map == null) {
            return Collections.emptyMap();
        } else {
            return map;
        }
    }

    public Map<UUID, ? extends IItemHandle> getItemsModifiedInContext(
            IItemType type) {
        // Configurations are reported from two places: items in the context map, and proxies that
        // are new or have changes. Each proxy adds a fresh handle that replaces any context entry
        // with the same id. The result is a new map; other types get a read-only view of the
        // context map.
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
                return Collections.unmodifiableMap(modified);
            }
        }
    }

    @Override
    public Timestamp getTransactionTime() {
        return super.getTransactionTime();
    }

    private boolean isModifiedInContext(IItemHandle h) {
        // Deleted items count as modified, so validateTimes skips them and later time
        // registrations leave their checks alone.
        return lookupModifiedItem(h) != null || isDeleted(h);
    }

    public void addWorkspaceTimeDependency(IWorkspace ws) {
        // The first call for a workspace records its current time. Later calls, unless the
        // workspace was modified in context, must report the same time or TimeCheck throws. Remote
        // workspaces cannot be checked.
        if (this.remoteWorkspaces.containsKey(ws.getItemId())) {
            throw new IllegalArgumentException(
                    "Cannot add time dependency upon remote workspace");//$NON-NLS-1$
        }
        long time = ((Workspace) ws).getTime();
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
        // Works like the workspace variant but uses the entry's change history state; a
        // CHANGE_HISTORY check replaces an earlier CONFIGURATION check for the same entry.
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
        // Uses the entry's configuration state; for an entry already checked for change history,
        // TimeCheck keeps that check.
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

    public boolean validateTimes() throws TeamRepositoryException {
        // Fetch in sublists
        List<IItemHandle> toFetch = new ArrayList<IItemHandle>(timesToCheck.size());
        for (TimeCheck c : this.timesToCheck.values()) {
            if (!isModifiedInContext(c.handle)) {
                toFetch.add(c.handle);
            }
        }

        for (int i = 0; i < toFetch.size(); i += 2048) {
            List<IItemHandle> subList =
                    toFetch.subList(i, Math.min(toFetch.size(), i + 2048));
            for (IItem it : repositoryItemService().fetchItems(subList.toArray(new IItemHandle[subList.size()]),
                    IRepositoryItemService.COMPLETE)) {
                if (it == null) {
                    return false;
                }
                TimeCheck c = timesToCheck.get(it.getItemId());

                if (!c.check(it)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void clearTimes() {
        // Checked items are evicted from the cache before their checks are dropped, so later reads
        // see stored data.
        for (TimeCheck c : this.timesToCheck.values()) {
            removeFromCache(c.handle);
        }
        this.timesToCheck.clear();
    }

    public ContributorSCMRecordHandle getContributorSCMRecordForAuthenticatedContributor() {
        try {
            // Returns the logged-in contributor's record handle, or null as getContributorRecord
            // decides; any failure becomes an IllegalStateException.
            UUID loggedInContributorId = getLoggedInContributor().getItemId();
            return getContributorRecord(loggedInContributorId);
        } catch (TeamRepositoryException tre) {
            IllegalStateException ise = new IllegalStateException(tre);
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

    }

    /**
     * Finds a contributor's SCM record, first among records pending in this transaction, then
     * through the provider's transactional contributor-to-record cache. A cancelled cache future
     * is requested again. An ExecutionException is unwrapped and its cause rethrown by kind, with
     * other checked causes wrapped in UndeclaredThrowableException. Null means no record.
     */
    private ContributorSCMRecordHandle getContributorRecord(
            UUID loggedInContributorId) throws IllegalStateException {
        try {
            Map<UUID, ? extends IItemHandle> pending =
                    getModifiedItems(ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getContributorSCMRecord()));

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

                // A pending record for this contributor would already have been returned above. So
                // an id still found in the pending map here maps either to null (deleted in this
                // transaction) or to a record for another contributor.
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
        Map<UUID, StateSelection> results = new HashMap<UUID, StateSelection>();
        // The proxy fills a HashMap, and its values become the returned list in no defined order.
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

    /**
     * Registers replicated live data: workspaces, component entries, active change sets, baseline
     * sets and active graph nodes become remote items. After capture, the entry and era of each
     * live era wrapper and the workspace of each workspace data object are unset.
     */
    public void addRemoteLiveDataToContext(LiveDataCollection collection) {
        for (LiveWorkspaceData data : collection.getWorkspaceData()) {
            Workspace w = data.getWorkspace();
            remoteWorkspaces.put(w.getItemId(), w);

            for (LiveEraWrapper live : data.getLiveEras()) {
                ComponentEntry ce = live.getEntry();
                remoteEntries.put(ce.getItemId(), ce);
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
        // A read-only view that reflects later additions made by addRemoteLiveDataToContext.
        return Collections.unmodifiableMap(this.remoteEntries);
    }

    public void addLocksToRelease(UUID streamId, UUID componentId,
            Map<UUID, IVersionableHandle> locksToRelease) {
        // Null or empty input adds nothing. Repeated calls merge into the same stream and
        // component map, and a later handle replaces an earlier one for the same versionable id.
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
        byComponent.putAll(locksToRelease);
    }

    protected String getLinkHistoryGraphNode(CrossComponentLink link)
            throws TeamRepositoryException {
        return getLinkHistoryGraphNode(link, false);
    }

    private String getLinkHistoryGraphNode(CrossComponentLink link,
            boolean update4xLinks) throws TeamRepositoryException {
        // A stored hash other than "0" is returned as it is. "0" or null falls back to the hash
        // recorded for the link's era, which may itself be null. With update4xLinks set, the
        // fallback hash is written onto the link.
        String historyGraphNode = link.getHistoryGraphNode();
        if ((historyGraphNode != null) && !historyGraphNode.equals("0")) {
            return historyGraphNode;
        }

        // Fall back to the hash recorded for migrated data
        String migratedHash =
                getScmMediator().getMigratedHistoryHash(link.getEra().getItemId());
        if ((migratedHash != null) && update4xLinks) {
            link.setHistoryGraphNode(migratedHash);
        }
        return migratedHash;
    }

    public boolean resolveCrossComponentLinkInNewTransaction(
            final ChangeSet cs) throws TeamRepositoryException {
        // Returns false without writing when there is no link or its hash is already full.
        // Otherwise the hash is resolved; if that gives a full hash, the current change set is
        // re-read in a new transaction, its link is updated and saved there, and the cached copy
        // is evicted. The result says whether such a write happened.
        if (cs.getXComponentLink() == null) {
            return false;
        }
        String hash =
                cs.getXComponentLink()
                        .getHistoryGraphNode();
        if (hash != null && HistoryGraphUtil.checkFullHash(hash)) {
            return false;
        }
        final String newHash =
                getLinkHistoryGraphNode(cs.getXComponentLink());
        if (newHash != null && HistoryGraphUtil.checkFullHash(newHash)) {
            IInternalTransactionService txnSvc =
                    service(IInternalTransactionService.class);
            IChangeSetHandle handle =
                    txnSvc.runInNewTransaction(false,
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
            removeFromCache(handle);
            return true;
        }
        return false;
    }

    public List<WorkspaceLocks> getLocksToRelease() {
        // One WorkspaceLocks per stream id and one ComponentLocks per component. Each holds a
        // single ContributorLocks attributed to the logged-in contributor, listing every
        // versionable to release.
        List<WorkspaceLocks> result = new ArrayList<WorkspaceLocks>();

        for (Map.Entry<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> e : locksToReleaseInTxn.entrySet()) {
            WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
            wl.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(e.getKey(), null));

            for (Map.Entry<UUID, Map<UUID, IVersionableHandle>> e2 : e.getValue().entrySet()) {
                ComponentLocks cl = ScmDtoFactory.eINSTANCE.createComponentLocks();
                cl.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(e2.getKey(), null));
                wl.getComponentLocks().add(cl);

                ContributorLocks contLocks =
                        ScmDtoFactory.eINSTANCE.createContributorLocks();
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
        // Collects the latest state of each item by walking ancestors through nodes new in this
        // transaction, newest first, so the first change seen for an item wins. The walk stops at
        // a node with a cached configuration and returns that configuration's id. It also stops at
        // the first node not in newGraphNodes, merging the mediator's answer for it without
        // overriding entries already found. Stateless handles mark deletions and are dropped only
        // when includeDeleted is false and no configuration id is returned.
        Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
        String currentHash = hgnHash;
        UUID configurationId = null;
        search: while (currentHash != null) {
            HistoryGraphNode historyGraphNode = this.newGraphNodes.get(currentHash);
            if (historyGraphNode == null) {
                LatestStateForAllItemsInResult latestStateForAllItemsInResult =
                        getScmMediator().retrieveLatestStateForAllItemsIn(
                                currentHash, includeDeleted);
                for (IVersionableHandle v : latestStateForAllItemsInResult.getHandles()) {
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

	/**
	 * Find the most recent changesets affecting the versionableHandles
	 * 
	 * @param hgnHash
	 *            the hash to start with
	 * @param itemHandles
	 *            the items to find
	 * @param followLinks
	 * @return an iterator over the entries containing HistoryGraphNode and
	 *         ChangeSet pairs 
     * @param trimChanges true if changes to item handles not among itemHandles need to be trimmed
	 * @throws InternalRepositoryException
	 */
	public Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> getChangeSetsAffectingVersionableItemsIterator(
			String hgnHash, IVersionableHandle[] itemHandles, boolean followLinks, boolean trimChanges)
			throws InternalRepositoryException {
		try {
			return new RecentChangeSetsAffectingIterator(hgnHash, itemHandles, followLinks, trimChanges);
		} catch (TeamRepositoryException e) {
			throw new InternalRepositoryException(e);
		}
	}

	/**
	 * Calculates the latest states for a given changeset. Items already present in the
	 * result are left unchanged; a deleted item gets a handle without a state.
	 * @param cs the change set.
	 * @param result the map of the latest states stored by versionable ID.
	 */
	private void calculateLatestStates(ChangeSet cs, Map<UUID, IVersionableHandle> result) {
    	// Because callers walk newest first, the first change met for an item is its latest one.
    	// Example: if a newer change set deleted X and an older one modified it, X ends up with a
    	// handle that has no state.
    	for (IChange change : cs.changes()) {
            UUID id = change.item().getItemId();
            if (!result.containsKey(id)) {
                IVersionableHandle handle = change.afterState();
                if (handle == null) {
                    result.put(id,(IVersionableHandle) change.item().getItemType().createItemHandle(id,null));
                } else if (handle != null) {
                    result.put(id, handle);
                }
            }
        }   
    }

    /**
     * Performs fetch latest; remote items are fetched from their remote source.
     * @param handles Handles to fetch.
     * @return List with result each handle result is at the same index as the handle was passed in.
     */
    @Override
    public <T extends Item> List<T> fetchLatest(List<? extends IItemHandle> handles) throws TeamRepositoryException {
        return doFetchLatest(handles, false);
    }
    
    public <T extends Item> List<T> fetchLatestSkipNotFound(List<? extends IItemHandle> handles)
            throws TeamRepositoryException {
        return doFetchLatest(handles, true);
    }

    public <T extends Item> List<T> fetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied)
            throws TeamRepositoryException {
        return doFetchLatest(handles, skipNotFound, skipPermissionDenied);
    }
    
    private <T extends Item> List<T> doFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound) throws TeamRepositoryException {
        return doFetchLatest(handles, skipNotFound, false);
    }
            
    @SuppressWarnings("unchecked")
    private <T extends Item> List<T> doFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied)
            throws TeamRepositoryException {
        // Splits the handles into remote ones, answered from the remote maps, and the rest,
        // fetched from the superclass in one batch. A not-found or permission-denied failure is
        // rethrown as a new exception of the same type unless that failure is being skipped. When
        // it is skipped, the batch is fetched item by item with null for each skipped item. The
        // result has one element per input handle, in input order.
        Map<UUID, Item> remoted = new HashMap<UUID, Item>((int) (handles.size() / 0.75));
        List<IItemHandle> toFetch = new ArrayList<IItemHandle>(handles.size());
        for (IItemHandle h : handles) {
            if (isRemote(h)) {
                IItem latest = getRemoteItem(h);
                remoted.put(h.getItemId(), (Item) latest);
            } else {
                toFetch.add(h);
            }
        }
        Map<UUID, Item> fromSuper = new HashMap<UUID, Item>();
        List<Item> fetchLatest = null;
        try {
            fetchLatest = super.fetchLatest(toFetch);
        } catch (ItemNotFoundException inf) {
            if (!skipNotFound)
                throw new ItemNotFoundException(inf.getMessage(), inf);
            fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
        } catch (PermissionDeniedException pde) { 
            if (!skipPermissionDenied)
                throw new PermissionDeniedException(pde.getMessage(), pde);
            fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
        }
        // The superclass list lines up with toFetch by index; handles are then matched back by
        // item id, so duplicate handles in the input share one result.
        for (int i = 0; i < fetchLatest.size(); i++) {
            IItemHandle f = toFetch.get(i);
            Item item = fetchLatest.get(i);
            fromSuper.put(f.getItemId(), item);
        }
        List<T> result = new ArrayList<T>(handles.size());
        for (IItemHandle handle : handles) {
            UUID itemId = handle.getItemId();
            if (remoted.containsKey(itemId)) {
                result.add((T) remoted.get(itemId));
            } else {
                result.add((T) fromSuper.get(itemId));
            }
        }
        checkTracingThreshold(result.size());
        return result;
    }
    
    /**
     * Fetches the items one by one, so that a not found or permission denied item only
     * yields a <code>null</code> entry when skipping is requested.
     * @param handles The handles
     * @return the Items pertaining to each handle.
     */
    private List<Item> singleFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied) throws TeamRepositoryException {
        // A skipped failure adds null at its position, keeping the list aligned with handles.
        List<Item> result = new ArrayList<Item>(handles.size());
        for (IItemHandle h : handles) {
            try {
                result.add(super.fetchLatest(h));
            } catch (ItemNotFoundException inf) { 
                if (!skipNotFound)
                    throw new ItemNotFoundException(inf.getMessage(), inf);
                result.add(null);
            } catch (PermissionDeniedException pde) {
                if (!skipPermissionDenied)
                    throw new PermissionDeniedException(pde.getMessage(), pde);            
                result.add(null);
            }            
        }
        return result;
    }

    @Override
    protected Item fetchCurrent(IItemHandle handle, boolean allowDeleted) throws TeamRepositoryException {
        // Each single fetch counts one toward the trace threshold.
        Item result = super.fetchCurrent(handle, allowDeleted);
        checkTracingThreshold(1);
        return result;
    }
    
    private void checkTracingThreshold(int increment) {
        // Example with threshold 100: the fetch that takes the count past 100 logs the user,
        // threshold, service class and stack, and the threshold becomes 200, so the next log comes
        // once the count passes 200, then 400.
        if (this.tracingThreshold > -1) {
            this.fetchCount += increment;
            if (this.fetchCount > tracingThreshold) {
                Log log = LogFactory.getLog(TRACING_FETCH);
                if (log.isTraceEnabled()) {
                    String userId = TeamServiceContext.getCurrent().getUserid();
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(NLS.bind(Messages
                            .getString("ScmTransactionContext.2"), new Object[] { userId, //$NON-NLS-1$
                                    String.valueOf(tracingThreshold), serviceCalled.getClass().getName() }));
                    StackTraceElement elements[] = Thread.currentThread().getStackTrace();
                    for (int i = 0; i < elements.length; i++) {
                        buffer.append('\n');
                        buffer.append(elements[i].toString());
                    }
                    log.trace(buffer);
                }
                this.tracingThreshold *= 2;
            }
        }
    }

    /**
	 * Returns the SCM record of the given contributor.
	 * @param contributor
	 * @return
	 * @throws IllegalStateException
	 */
    public ContributorSCMRecordHandle
            getContributorSCMRecord(IContributorHandle contributor) {
        return getContributorRecord(contributor.getItemId());
    }

	/**
	 * Validate that the current contributor has write access to all supplied
	 * versionables or throw a permission denied exception
	 * 
	 * @param component
	 * @param versionables
	 * @throws TeamRepositoryException
	 */
	public void validateWriteAccess(IComponentHandle component,
			IVersionableHandle[] versionables) throws TeamRepositoryException {
		// No validation needed for no items
		if (versionables.length == 0) {
			return;
		}
		// Asks the permission provider for one flag per versionable and collects the versionables
		// without write access. When CompatibilityUtil.isPre40xClient() is true, a plain
		// PermissionDeniedException is thrown. Otherwise a VersionablePermissionDeniedException
		// names the repository, the component and the denied items.
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider
				.createFor(this);
		boolean[] result = vpp.validateForWrite(this, component, versionables);
        List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>(); 
		for (int i = 0; i < result.length; i++) {
			if (!result[i]) {
                hidden.add(versionables[i]);
			}
		}
		if (!hidden.isEmpty()) {
		    if (CompatibilityUtil.isPre40xClient()) {
                throw new PermissionDeniedException(NLS.bind(Messages
                        .getString("ScmTransactionContext.versionabelWritePermissions"), //$NON-NLS-1$
                        getLoggedInContributor().getName()));
		    } else {
		        throw VersionablePermissionDeniedException.exceptionFor(
		                NLS.bind(Messages
		                        .getString("ScmTransactionContext.versionabelWritePermissions"), //$NON-NLS-1$
		                        getLoggedInContributor().getName()),
		                repositoryItemService().getRepositoryRoot().getItemId(), null , component, hidden, false
		                );
		    }
		}
	}

	/**
	 * Return the history graph node hash of the configuration.
	 * @param configHandle
	 * @throws TeamRepositoryException
	 */
	public String getGraphNodeHashOrComponentEntryId(ConfigurationHandle configHandle) throws TeamRepositoryException {
		// A Configuration object whose hash field is set answers directly. Otherwise the proxy's
		// hash is used, which for configurations built from a component entry is the entry id.
		if (configHandle instanceof Configuration) {
			Configuration c = (Configuration) configHandle;
			String historyGraphNode = c.getHistoryGraphNode();
			if (historyGraphNode != null)
				return historyGraphNode;
		}
		ConfigurationProxy cp = lookupConfigurationProxy(configHandle);
		return cp.getHistoryNodeHash();
	}

	/**
	 * Returns for each supplied versionable whether the current contributor may read it.
	 * 
	 * @param component
	 * @param versionables
	 * @return read access per versionable, at the same index
	 * @throws TeamRepositoryException
	 */
	public boolean[] validateReadAccess(IComponentHandle component,
			IVersionableHandle[] versionables) throws TeamRepositoryException {
		// No validation needed for no items
		if (versionables.length == 0) {
			return new boolean[0];
		}
		// One flag per versionable, at the same index; empty input returns an empty array without
		// creating a permission provider.
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider
				.createFor(this);
		return vpp.validateForRead(this, component, versionables);
	}

	/**
	 * Collects the change set handles of the nodes from the given node back to the
	 * first node without an active change set.
	 * 
	 * @param historyGraphNode the hash to start with
	 * @return the active change set handles
	 * @throws TeamRepositoryException
	 */
	public List<IChangeSetHandle> activeChangeSetHandles(String historyGraphNode) throws TeamRepositoryException {
		// The iterator is closed in finally on both return paths and on exceptions; 5 is only a
		// size hint.
		List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>();
		Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(historyGraphNode);
		try {
			while (iterator.hasNext(5)) {
				HistoryGraphNode node = iterator.next(5);
				if (!node.containsActiveChangeSet()) {
					return handles;
				}
				handles.add(node.getChangeSetHandle());
			}
			return handles;
		} finally {
			iterator.close();
		}
	}

    /**
     * Find the ConfigurationHandle of the component entry of the component
     * in the workspace
     * 
     * @param ws
     * @param comp
     * @return the configuration
     * @throws TeamRepositoryException
     */
    public ConfigurationHandle getConfigForComponentEntry(IWorkspaceHandle ws, IComponentHandle comp) throws TeamRepositoryException {
    	ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, this);
    	return getConfigForComponentEntry(entry);
    }

    /**
     * Translate from ComponentEntry to its ConfigurationHandle
     * 
     * @param entry
     * @return the configuration for the particular component entry
     * @throws TeamRepositoryException 
     */
    public ConfigurationHandle getConfigForComponentEntry(ComponentEntry entry) throws TeamRepositoryException {
    	// Local entries register a CONFIGURATION time dependency, so a later validateTimes reports
    	// a change in the entry's configuration state. The lookup key is the entry's id string,
    	// the same key createConfiguration(ComponentEntry, ...) uses.
    	if (entry == null) {
			throw new IllegalArgumentException();
		}
		if (!isRemote(entry)) {
			addConfigurationTimeDependency(entry);
	    }
		return getConfigForHistoryGraphNode(entry.getItemId().getUuidValue());
	}
    
	public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator(IWorkspaceHandle workspace,
			IComponentHandle component) throws TeamRepositoryException {
		if (workspace == null || component == null) {
			throw new IllegalArgumentException();
		}
		// Starts at Long.MAX_VALUE in descending order, reading 2048 entries per batch.
		return new HistoricEntryIterator(workspace.getItemId(), component.getItemId(), 2048);
	}


	/**
	 * Asserts that write access to versionables is not blocked by server side
	 * flag. Can be overwritten.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void assertWritesAllowed() throws TeamRepositoryException {
		// Without a read-only mode service, writes are allowed.
		IAbstractScmService called = getServiceCalled();
		IReadOnlyModeService service = called.getService(IReadOnlyModeService.class);
		if (service != null)
			service.assertNotReadOnlyMode();
	}
    
    /**
     * Retrieves historic entries grouped by history graph node hash.
     * 
     * @param historyGraphNodeHashes available history graph node hashes
     * @param workspaceComponent 
     * @param kinds allowed operation kinds
     * @return
     * @throws TeamRepositoryException
     */
    public Map<String, SortedSet<HistoricEntry>> fetchHistoricEntries(List<String> historyGraphNodeHashes, WorkspaceComponentPair workspaceComponent, List<HistoricEntry.OperationKind> kinds) throws TeamRepositoryException {
        // Adds the live component entry's current state as a synthetic entry when its last
        // operation is one of the kinds, its node hash is among those requested, and it belongs to
        // the given workspace and component. The entry joins the set for its hash, ordered by
        // HISTORY_ENTRY_COMPARATOR, and the set is created if needed.
        Map<String, SortedSet<HistoricEntry>> result = getScmMediator().fetchHistoricEntries(historyGraphNodeHashes, workspaceComponent, kinds);
        // Add workspace CE if OK
        IComponentHandle component = workspaceComponent.getComponent();
        IWorkspaceHandle workspace = workspaceComponent.getWorkspace();
        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, this);
        if (ce==null)
            return result;
        HistoricEntry.OperationKind lastOperation = HistoricEntry.toKind(ce.getLastOperation());
        boolean applicable = kinds.contains(lastOperation);
        applicable &= historyGraphNodeHashes.contains(ce.getHistoryGraphNode());
        applicable &= workspace.sameItemId(ce.getWorkspace());
        applicable &= component.sameItemId(ce.getComponent());
        if (applicable) {
            HistoricEntry historicEntry = new HistoricEntry(workspace.getItemId(), component.getItemId(), ce.getHistoryGraphNode(), ce.getHistoricEntryIndex(), ce.getDeliveredBy().getItemId(), ce.getDeliveryDate().getTime(), ce.getBasis().getItemId(), ce.getIndex(), lastOperation);
            SortedSet<HistoricEntry> historicEntries = result.get(ce.getHistoryGraphNode());
            if (historicEntries==null) {
                historicEntries = new TreeSet<HistoricEntry>(HistoricEntryMediator.HISTORY_ENTRY_COMPARATOR);
                result.put(ce.getHistoryGraphNode(), historicEntries);
            }
            historicEntries.add(historicEntry);
        }
        return result;
    }
    
    /**
     * Iterate the historic basis entries of the given component entry. 
     * 
     * @param entry 
     * @return historic basis entries
     * @throws TeamRepositoryException
     */
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisIterator(ComponentEntry entry) throws TeamRepositoryException {
        if (entry == null) {
            throw new IllegalArgumentException();
        }
        return new HistoricBasisIterator(this, entry);
    }

    /**
     * Fetch most recent operations on given components that have the nodes as their latest basis.
     * 
     * @param nodes component entries must be attached to these nodes 
     * @param componentEntries all component entries must refer to the same component
     * @return historic entries
     * @throws TeamRepositoryException
     */
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNodes(Set<String> nodes,ComponentEntryHandle[] componentEntries) throws TeamRepositoryException {
        // All entries must belong to one component, whose id is taken from the first entry. An
        // entry whose last operation is a basis operation, and whose basis baseline sits on one of
        // the nodes, yields an in-memory basis entry built from the live entry. The returned
        // iterator yields those first, then switches once to the mediator's stored entries for the
        // same workspaces, component and nodes, in descending order.
        if (componentEntries == null || componentEntries.length == 0 || nodes == null || nodes.size() == 0) {
            throw new IllegalArgumentException();
        }
        List<ComponentEntry> entries = fetchLatest(Arrays.asList(componentEntries));
        final List<HistoricBasisEntry> localEntryList = new ArrayList<HistoricBasisEntry>(componentEntries.length);
        final UUID[]  workspaceIds = new UUID[componentEntries.length];
        final UUID componentId = entries.get(0).getComponent().getItemId();
        int idx = 0;
        for (ComponentEntry entry : entries) {
            if (!componentId.equals(entry.getComponent().getItemId())) {
                throw new IllegalArgumentException();
            }
            workspaceIds[idx++] = entry.getWorkspace().getItemId();
            // Add if basis is found in the nodes and it is really the latest basis
            if (HistoricEntry.isBasisOperation(entry.getLastOperation())) {
                Baseline baseline = fetchLatest(entry.getBasis());
                if (nodes.contains(baseline.getHistoryGraphNode())) {
                    HistoryGraphNode basisNode = fetchHistoryGraphNode(baseline.getHistoryGraphNode());
                    localEntryList.add(new HistoricBasisEntry(entry.getWorkspace().getItemId(), entry.getComponent().getItemId(), entry.getHistoryGraphNode(), entry.getHistoricEntryIndex(), entry.getDeliveredBy().getItemId(), entry.getDeliveryDate().getTime(), entry.getBasis().getItemId(), entry.getIndex(), baseline.getHistoryGraphNode(), basisNode.getRank(), HistoricEntry.toKind(entry.getLastOperation())));
                }
            }
        }
        return new Merger.ScmIterator<HistoricBasisEntry>() {

            private Iterator<HistoricBasisEntry> localEntries = localEntryList.iterator();
            private Merger.ScmIterator<HistoricBasisEntry> dbEntries = null;
            
            @Override
            public boolean hasNext(int desiredMax) throws TeamRepositoryException {
                // Local entries are drained before the database iterator is opened; localEntries
                // becomes null at the switch and is never restored.
                if (localEntries != null) {
                    if (localEntries.hasNext())
                        return true;
                    localEntries = null;
                    dbEntries = getScmMediator().getHistoricEntriesWithBasisHash(workspaceIds, componentId, nodes, IScmDataMediator.Direction.DESCENDING);
                }
                return dbEntries.hasNext(desiredMax);
            }

            @Override
            public HistoricBasisEntry next(int desiredMax) throws TeamRepositoryException {
                if (!hasNext(desiredMax))
                    throw new NoSuchElementException();
                return localEntries!=null?localEntries.next():dbEntries.next(desiredMax);
            }

            @Override
            public void close() throws TeamRepositoryException {
                if (dbEntries != null)
                    dbEntries.close();
            }

        };
    }

    /**
     * Cache per workspace id and component id. A stored null also counts as cached, because the
     * lookup uses containsKey.
     */
    private final Map<UUID, Map<UUID, ICurrentPatch>> currentPortsMap = new HashMap<UUID, Map<UUID, ICurrentPatch>>();

    public ICurrentPatch fetchCurrentPort(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
        if (map != null && map.containsKey(component.getItemId()))
            return map.get(component.getItemId());
        ICurrentPatch cp = new CurrentPatchHelper(this).fetchCurrentPort(workspace, component);
        cacheCurrentPort(workspace, component, cp);
        return cp;
    }

    /**
     * Overwrites any earlier value for the workspace and component pair.
     */
    public void cacheCurrentPort(IWorkspaceHandle workspace, IComponentHandle component, ICurrentPatch currentPort) {
        Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
        if (map==null) {
            map = new HashMap<UUID, ICurrentPatch>();
            currentPortsMap.put(workspace.getItemId(), map);
        }
        map.put(component.getItemId(), currentPort);
    }
    
    public void ensureNoCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components) throws TeamRepositoryException {
        // The error message names the workspace, which is read with fetchLatest.
        if (hasCurrentPorts(workspace, components))
            throw new PatchInProgressException(NLS.bind(Messages.getString("ScmTransactionContext.5"), fetchLatest(workspace).getName()));
    }
    
    public boolean hasCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components) throws TeamRepositoryException {
        CurrentPatchHelper helper = new CurrentPatchHelper(this);
        return helper.hasCurrentPort(workspace, components);
    }
    


    /**
     * Locks the version_identifiers rows for the specified versionable handles. Items already locked in this
     * transaction are skipped; the rows are locked in batches of at most the maximum number of parameters
     * allowed in an in clause.
     * 
     * @param versionables the list of versionables representing items for which rows should be locked in the version_identifiers table
     * @throws TeamRepositoryException if the acquiring of the locks fails; a lock timeout exception if the failure is retryable
     */
    public <T extends IVersionableHandle> void lockVersionIdentifierRows(Collection<T> versionables) throws TeamRepositoryException {
        Assert.isNotNull(versionables);
        // we don't need to re-lock the same items we have already
        // locked in this transaction
        if (!lockedItems.isEmpty()) {
            List<T> toLock = new ArrayList<T> (versionables.size());             
            for (T versionable : versionables) {
                if (!lockedItems.contains(versionable.getItemId().getUuidValue())) {
                    toLock.add(versionable);
                }
            }
            versionables = toLock;                       
        }

        // If every versionable is already locked, no statement runs.
        if (versionables.isEmpty()) {
            // we already have locks on all the versionables
            return;
        }
        
        StringBuilder lockVersionIdentifiersPreStm = new StringBuilder("select w.").append(VERSION_IDENTIFIERS_ITEM_ID_COL);
        lockVersionIdentifiersPreStm.append(" from ").append(VERSION_IDENTIFIERS_TABLE).append(" w ");
        if (lockingPerTable) {
            lockVersionIdentifiersPreStm.append("WITH (UPDLOCK, ROWLOCK) ");
        }
        // The first placeholder is the repository id, followed by one per versionable. The in-list
        // opens with a single "?", and the loop below adds ", ?" for each further id.
        lockVersionIdentifiersPreStm.append("where ").append(VERSION_IDENTIFIERS_REPOSITORY_ID_COL).append(" = ? and").append(" w.").append(
                VERSION_IDENTIFIERS_ITEM_ID_COL).append(" in (?");
        
        
        List<T> sortedVersionables = new LinkedList<T>(versionables);
        int maxParmForInOperation= service(IScmQueryService.class).getMaxParmForInOperation();
        
        // it is possible we have more versionables than can fit
        // in an in clause
        if (sortedVersionables.size()>maxParmForInOperation) {         
            // this will allow us to process the handles in order
            // read and therefore lock rows in order of the table
            Collections.sort(sortedVersionables, new Comparator<T>() {
    
                public int compare(T arg0, T arg1) {
                    return arg0.getItemId().compareTo(arg1.getItemId());
                }
                
            });
        }
        List<T> lockVersionables;
        int startIndex = 0;
        while (startIndex < sortedVersionables.size()) {
            StringBuilder lockVersionIdentifiers = new StringBuilder(lockVersionIdentifiersPreStm);

            // Batches of maxParmForInOperation: with a maximum of 1000, 2500 ids are locked in
            // batches of 1000, 1000 and 500, and exactly 1000 ids take a single batch.
            if (sortedVersionables.size()-startIndex<maxParmForInOperation) {
                lockVersionables = sortedVersionables.subList(startIndex, sortedVersionables.size());
                startIndex=sortedVersionables.size();
            } else {
                lockVersionables = sortedVersionables.subList(startIndex, startIndex+maxParmForInOperation);
                startIndex+=maxParmForInOperation;
            }

            // Appends one placeholder fewer than the batch size, since the first is already
            // present; three ids give "(?, ?, ?)".
            for (int i = lockVersionables.size() - 1; i != 0; --i) {
                lockVersionIdentifiers.append(", ?");
            }

            lockVersionIdentifiers.append(")");
            
            if (!lockingPerTable) {
                lockVersionIdentifiers.append(" for update of ").append(VERSION_IDENTIFIERS_ITEM_ID_COL);
                if (needsIsolationLevelChangeForLocking) {
                    lockVersionIdentifiers.append(" with rs");
                    if (needsLockStatementToLock) {
                        lockVersionIdentifiers.append(" use and keep update locks");
                    }
                }
            }
        

            try {
                Connection conn = txMediator.getTxConnection();
    
                PreparedStatement stmt = conn.prepareStatement(lockVersionIdentifiers.toString());
                try {
                    int i = 1;
                    IRepositoryItemService itemService= getServiceCalled().getService(IRepositoryItemService.class);
                    UUID repositoryId= itemService.getRepositoryRoot().getItemId();
                    stmt.setString(i++, repositoryId.getUuidValue());
                    for (IVersionableHandle v : lockVersionables) {
                        String id = v.getItemId().getUuidValue();
                        stmt.setString(i++, id);
                    }
    
                    ResultSet rs = stmt.executeQuery();
                    try {
                        while (rs.next()) {
                            String id = rs.getString(1);                    
                            // Only ids of rows actually returned count as locked; ids without a
                            // row are neither reported nor retried here.
                            lockedItems.add(id);
                        }
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException e) {
                                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                            }
                        }
                    }
                    stmt.close();
                    stmt = null;
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                        	serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                        }
                    }
                }
            } catch (SQLException e) {
            	serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                // The failing statement and its parameter ids go into the exception message, and a
                // retryable error becomes a LockTimeoutException.
                lockVersionIdentifiers.append("\" parameters [");
                boolean first = true;
                for (IVersionableHandle v : lockVersionables) {
                    String id = v.getItemId().getUuidValue();
                    if (first) {
                        first = false;
                    } else {
                        lockVersionIdentifiers.append(", ");
                    }
                    lockVersionIdentifiers.append(id);
                }
                lockVersionIdentifiers.append("]");
    
                InternalRepositoryException ex = new InternalRepositoryException("Exception for query \"" + lockVersionIdentifiers.toString(), e);
                if (txMediator.getProvider().isRetryable(e)) {
                    throw createLockTimeoutException(ex);
                }
                throw ex;
            }
        }
    }

    /**
     * Assigns the version id to the item state and records the mapping in this transaction.
     */
    public void assignVersionIdentifier(UUID itemId, UUID itemStateId, String versionId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(itemStateId);
        Assert.isNotNull(versionId);

        IRepositoryItemService itemService= getServiceCalled().getService(IRepositoryItemService.class);
        UUID repositoryId= itemService.getRepositoryRoot().getItemId();
        // The mediator call comes first, so a failure there leaves the in-memory maps below
        // untouched.
        getScmMediator().assignVersionIdentifier(itemId, itemStateId, versionId, repositoryId, false, false);

        // remember the mapping between states and version ids in this transaction
        // so that later lookups in this transaction see the new version id

        IVersionableIdentifier identifier = VersionableIdentifierUtil.createVersionIdentifier(versionId, repositoryId);
        versionIds.put(itemStateId, identifier);
        
        Map<UUID, IVersionableIdentifier> identifiers = stateIds.get(itemId);
        if (identifiers == null) {
            identifiers = new HashMap<UUID, IVersionableIdentifier>();
            stateIds.put(itemId, identifiers);
        }
        identifiers.put(itemStateId, identifier);
    }

    /**
     * @see IScmDataMediator#getVersionableIdentifier(UUID)
     */
    public IVersionableIdentifier getVersionableIdentifier(UUID itemStateId) throws TeamRepositoryException {
        Assert.isNotNull(itemStateId);
        // A version id assigned in this transaction wins over the mediator's answer.
        IVersionableIdentifier versionId = versionIds.get(itemStateId);
        if (versionId != null) {
            return versionId;
        }

        return getScmMediator().getVersionableIdentifier(itemStateId);
    }

    /**
     * Returns the collection of version ids of the specified items.
     * <p>
     * The result is an array of {@link IVersionableIdentifier}, one for each item state.
     * <p>
     * If an item state does not have a version id assigned, null will be set.
     * <p>
     * Fails an assertion if any of the item states is null.
     * 
     * @param itemStateIds the item states to look up
     * @return the collection of version ids of the specified items
     * @throws TeamRepositoryException in case of error
     */
    public IVersionableIdentifier[] getVersionableIdentifiers(UUID[] itemStateIds) throws TeamRepositoryException {
        Assert.isNotNull(itemStateIds); 
        for (UUID itemStateId : itemStateIds) {
            Assert.isNotNull(itemStateId);
        }
      
        // The mediator answers first; only the positions it leaves null are filled from this
        // transaction, and they may stay null.
        IVersionableIdentifier[] identifiers = getScmMediator().getVersionableIdentifiers(itemStateIds);
        // for identifiers that are still null (not committed)
        // use the transaction changes
        for (int i =0; i<identifiers.length; i++) {
            if (identifiers[i]==null) {
                // if not found, will be simply null
                identifiers[i] = versionIds.get(itemStateIds[i]);
            }
        }
        
        return identifiers;
    }

    /**
     * @see IScmDataMediator#getState(UUID, String, UUID)
     */
    public UUID getState(UUID itemId, String versionId, UUID repositoryId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        Assert.isNotNull(repositoryId);
        // Assignments made in this transaction are searched first. A state matches when its short
        // id equals versionId and its long id equals repositoryId; without a match, the mediator
        // decides.
        Map<UUID, IVersionableIdentifier> map = stateIds.get(itemId);
        if (map != null) {
            for (Map.Entry<UUID, IVersionableIdentifier> entry : map.entrySet()) {
                UUID state = entry.getKey();
                IVersionableIdentifier identifier = map.get(state);
                if (versionId.equals(identifier.getShortVersionId()) && repositoryId.equals(identifier.getLongVersionId())) {
                    return state;
                }
            }
        }

        return getScmMediator().getState(itemId, versionId, repositoryId);
    }

    /**
     * @see IScmDataMediator#getStates(UUID, String)
     */
    public UUID[] getStates(UUID itemId, String versionId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        // Union of transaction and stored states with the given short version id. The set removes
        // duplicates, and the array order is unspecified.
        Set<UUID> result = new HashSet<UUID>();
        Map<UUID, IVersionableIdentifier> identifiers = stateIds.get(itemId);
        if (identifiers != null) {
            for (Map.Entry<UUID, IVersionableIdentifier> entry : identifiers.entrySet()) {
                UUID state = entry.getKey();
                IVersionableIdentifier identifier = identifiers.get(state);
                if (versionId.equals(identifier.getShortVersionId())) {
                    result.add(state);
                }
            }
        }

        for (UUID uuid : getScmMediator().getStates(itemId, versionId)) {
            result.add(uuid);
        }

        return result.toArray(new UUID[result.size()]);
    }

    /**
     * @see IScmDataMediator#getLargestVersionNumber(UUID, UUID)
     */
    public int getLargestVersionNumber(UUID itemId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        IRepositoryItemService itemService= getServiceCalled().getService(IRepositoryItemService.class);
        // Maximum of the stored number and every short id assigned in this transaction, each
        // parsed as an int, so a non-numeric short id throws NumberFormatException.
        int result = getScmMediator().getLargestVersionNumber(itemId, itemService.getRepositoryRoot().getItemId());

        Map<UUID, IVersionableIdentifier> identifiers = stateIds.get(itemId);
        if (identifiers != null) {
            for (IVersionableIdentifier identifier : identifiers.values()) {
                int version = Integer.parseInt(identifier.getShortVersionId());
                if (result < version) {
                    result = version;
                }
            }
        }

        return result;
    }

    /**
     * Returns the {@link CustomAttribute} already created in this transaction for the versionable's state, or
     * creates a new and empty one with the specified versionable as the owning versionable.
     */
    public CustomAttribute createCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        Assert.isNotNull(versionableHandle);
        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        // At most one new custom attribute per versionable state in this transaction; a second
        // call returns the first.
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }

        ca = ScmFactory.eINSTANCE.createCustomAttribute();
        initAndAddNewItem(ca);
        ca.setVersionableStateId(vsuid);
        ca.setVersionableHandle(versionableHandle);

        customAttributes.put(vsuid, ca);

        return ca;
    }

    /**
     * Returns the custom attribute of the versionable's state from this transaction or the db store, or null if none exists.
     */
    public CustomAttribute getCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        Assert.isNotNull(versionableHandle);
        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }

        // query the db store
        BaseCustomAttributeQueryModel.CustomAttributeQueryModel m = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        // The query filters by versionable state id and caps results at 2048; only the first
        // handle is used.
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.versionableStateId()._eq(q.newUUIDArg()));

        q.setResultLimit(2048);

        List<CustomAttributeHandle> items = QueryUtils.queryItemHandles(this, q, new Object[] {vsuid});
        if (items != null && items.size() >= 1) {
            ca = (CustomAttribute) fetchLatest((IAuditableHandle) items.get(0));
        } else {
            ca = null;
        }

        return ca;
    }

    /**
     * Creates and returns a new {@link HierarchyBaseline} with the specified baseline as parent and the given children.
     * Fails if one already exists for the baseline.
     */
    public HierarchyBaseline createHierarchyBaseline(IBaselineHandle baseline, List<IBaselineHandle> children) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        Assert.isNotNull(children);
        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);

        // getHierarchyBaseline looks in this transaction and in the store, so a second hierarchy
        // baseline for the same baseline is refused with a TeamRepositoryException.
        HierarchyBaseline hierarchyBaseline = getHierarchyBaseline(baseline);
        if (hierarchyBaseline != null) {
            // an object already exists
            throw new TeamRepositoryException("Internal error: object already exists");
        }

        hierarchyBaseline = ScmFactory.eINSTANCE.createHierarchyBaseline();
        initAndAddNewItem(hierarchyBaseline);
        hierarchyBaseline.setParent(baseline);
        hierarchyBaseline.getChildren().addAll(children);

        hierarchyBaselines.put(baselineUuid, hierarchyBaseline);

        return hierarchyBaseline;
    }

    /**
     * Returns the hierarchy baseline of the baseline from this transaction or the db store, or null if none exists.
     */
    public HierarchyBaseline getHierarchyBaseline(IBaselineHandle baseline) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);

        HierarchyBaseline hierarchyBaseline = hierarchyBaselines.get(baselineUuid);
        if (hierarchyBaseline != null) {
            return hierarchyBaseline;
        }

        // query the db store
        BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel m = BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel.ROOT;
        // Filters by parent baseline; the first handle found is fetched, or the result is null
        // when there is none.
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.parent()._eq(baseline));

        List<HierarchyBaselineHandle> items = QueryUtils.queryItemHandles(this, q, new Object[0]);
        if (items != null && items.size() >= 1) {
            hierarchyBaseline = (HierarchyBaseline) fetchLatest((ISimpleItemHandle) items.get(0));
        } else {
            hierarchyBaseline = null;
        }

        return hierarchyBaseline;
    }

    /**
     * Locks rows for a batch of handles with one prepared statement built as preStatement + "(?,
     * ..., ?)" + postStatement. Each returned id is added to lockedItems and, when a collection is
     * given, reported as a handle made by createHandle; ids without a row are neither.
     */
    private abstract class LockingHandler<T extends IItemHandle> {
        private final String preStatement;
        private final String postStatement;
        private final int maxBatchSize;

        public LockingHandler(String preStatement, String postStatement, int batchSize) {
            this.preStatement = preStatement;
            this.postStatement = postStatement;
            this.maxBatchSize = batchSize;
        }

        protected abstract T createHandle(UUID id);

        public void lock(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws TeamRepositoryException {
            if (handles == null || handles.isEmpty()) {
                return;
            }
            
            // With maxBatchSize 1000, 2500 handles are locked in batches of 1000, 1000 and 500;
            // the handles are copied into a list once so that sub-lists can be taken.
            if (handles.size() > maxBatchSize) {
                List<T> list = new ArrayList<T>(handles);
                for (int i = 0; i < handles.size(); i += maxBatchSize) {
                    if ((i + maxBatchSize) < handles.size()) {
                        lockBatch(txMediator, list.subList(i, i + maxBatchSize), locksReceived);
                    } else {
                        lockBatch(txMediator, list.subList(i, list.size()), locksReceived);
                    }
                }
            } else {
                lockBatch(txMediator, handles, locksReceived);
            }
        }

        private void lockBatch(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws
                TeamRepositoryException {
            StringBuilder stmtQuery = new StringBuilder(preStatement);
            stmtQuery.append("(?");
            // One placeholder per handle, so three handles give "(?, ?, ?)".
            for (int i = 1; i < handles.size(); ++i) {
                stmtQuery.append(", ?");
            }
            stmtQuery.append(")");
            stmtQuery.append(postStatement);

            try {
                Connection conn = txMediator.getTxConnection();

                PreparedStatement stmt = conn.prepareStatement(stmtQuery.toString());
                try {
                    int i = 1;
                    for (IItemHandle handle : handles) {
                        stmt.setString(i++, handle.getItemId().getUuidValue());
                    }

                    ResultSet rs = stmt.executeQuery();
                    try {
                        while (rs.next()) {
                            String id = rs.getString(1);
                            lockedItems.add(id);
                            if (locksReceived != null) {
                                locksReceived.add(createHandle(UUID.valueOf(id)));
                            }
                        }
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException e) {
                                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                            }
                        }
                    }
                    stmt.close();
                    stmt = null;
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                            serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                        }
                    }
                }
            } catch (SQLException e) {
                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                // The message carries the statement and its parameter ids, and a retryable error
                // becomes a LockTimeoutException.
                stmtQuery.append("\" parameters [");
                boolean first = true;
                for (IItemHandle handle : handles) {
                    String id = handle.getItemId().getUuidValue();
                    if (first) {
                        first = false;
                    } else {
                        stmtQuery.append(", ");
                    }
                    stmtQuery.append(id);
                }
                stmtQuery.append("]");

                InternalRepositoryException ex = new InternalRepositoryException("Exception for query \"" + stmtQuery.toString(), e);
                if (txMediator.getProvider().isRetryable(e)) {
                    throw createLockTimeoutException(ex);
                }
                throw ex;
            }
        }
    }
}
