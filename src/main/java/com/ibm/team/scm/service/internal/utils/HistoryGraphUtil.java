/*
 * Static helpers around history graph nodes, each of which carries a change set, a hash, an
 * ancestor hash and a rank. One group builds the configuration for a node, either from every
 * latest item state or as additions, deletions and modifications against a configuration id
 * returned for the node, reusing and caching results through the transaction context. Another
 * orders the change sets of an update by date, by a walk of the history graph or by a weighted
 * dependency graph, moving active change sets last. Others compute per-item update states and
 * conflicts, compare workspaces component by component, and resolve providers, baselines and
 * hashes to node ids, all through the passed ScmTransactionContext.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.CompareWorkspacesException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.IItemNWayConflictReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.LatestStateForAllItemsInResult;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmAtomicityException;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.IChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.IComponentData;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.operations.ConflictGroupAnalysisOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.graph.WeightedGraph;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Support code dealing with the HistoryGraphNode stuff.
 *
 */
public class HistoryGraphUtil {
    /**
     * Shared empty, immutable list that findBaselinesOfGraphNode returns when its query finds no
     * baseline, so callers get a non-null result that they must not add to.
     */
    private static final List<BaselineHandle> NO_BASELINES = Collections.emptyList();

    /**
     * Desired-size hint passed to hasNext and next by findHGNsForIterator on every step of a
     * history walk.
     */
    public static final int PAGE_SIZE = 200;

    /**
     * Number of ranks per era; getEraSize reduces a node rank modulo this value.
     */
    public static final long ERA_SIZE = 100;

    /**
     * Spacing of checkpoints in findHGNsForIterator: a node holding none of the wanted change sets
     * is still recorded in the cache when its rank is a multiple of this value, such as rank 40 or
     * 60 but not 41.
     */
    public static final int MOD_COUNT = 20;

    // Prints the first lines of the caller's stack trace, tagged with the given hash.
    public static void printStackTrace(String hash) {
        // Collects only the kept lines; the inner writer below receives the full message and trace
        // before filtering. The result goes to standard output, not to a log.
        StringWriter result = new StringWriter();
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("Configuration for hash : " + hash + " created");
            Throwable t = new Throwable();
            t.printStackTrace(pw);
            pw.close();
            LineNumberReader lnr = new LineNumberReader(new StringReader(sw.getBuffer().toString()));
            try {
                String line = null;
                int max = 6;
                int count = 0;
                while ((line = lnr.readLine()) != null) {
                    if (count < max) {
                        switch (count) {
                        case 1:
                            break;
                        case 2:
                            // skip the Throwable header and this method's own frame
                            break;
                        default:
                            result.write(line + "\n");
                            break;
                        }
                    }
                    count++;
                }
            } catch (IOException e) {
                // Do nothing. What can we do anyhow
            } finally {
                try {
                    lnr.close();
                } catch (IOException e) {
                    // Do nothing. What are you going to do?
                }
            }
            // Printing happens after the reader is closed, so a read failure still prints whatever
            // lines were gathered before it.
            System.out.println(result.getBuffer());
        } finally {
            try {
                result.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Returns a rank's position inside its era counting from 1, with the last position reported as
     * ERA_SIZE rather than 0. With ERA_SIZE 100: rank 0 gives 1, rank 98 gives 99, rank 99 gives
     * 100 and rank 150 gives 51.
     */
    public static final int getEraSize(long rank) {
        long retValue = ((rank + 1) % HistoryGraphUtil.ERA_SIZE == 0) ? HistoryGraphUtil.ERA_SIZE
                : ((rank + 1) % HistoryGraphUtil.ERA_SIZE);
        return (int) retValue;
    }

    /**
     * Exception factory used by the item-by-item update code whenever an item has an unusable
     * number of end states or end states that match nothing known; the exceptions it makes are
     * NWayConflictUnsupportedException instances.
     */
    private static final IExceptionFactory NWAY_FORK_UNSUPPORTED = new IExceptionFactory.AbstractExceptionFactory() {
        @Override
        public TeamRepositoryException createException(String message) {
            return new NWayConflictUnsupportedException(message);
        }

        @Override
        protected boolean assertData(Object data) {
            // Accepts only IItemInfoData payloads, which is what every createException call on
            // this factory in this class passes.
            if (data instanceof IItemInfoData) {
                return true;
            }
            return false;
        }
    };

    /**
     * Exposes the single shared factory instance; callers pass a message and an IItemInfoData
     * built from the workspace, component, item and path.
     */
    public static IExceptionFactory getNWayForkFactory() {
        return NWAY_FORK_UNSUPPORTED;
    }

    /**
     * @param rtc
     *            A transaction context which can be used to lookup the hash from the database.
     * @param hash
     *            The hash we are interested in
     * @return The history graph node for the given hash.
     * @throws TeamRepositoryException
     */
    public static HistoryGraphNode fetch(ScmTransactionContext rtc, String hash) throws TeamRepositoryException {
        return rtc.fetchHistoryGraphNode(hash);
    }

    /**
     * @param rtc
     *            A transaction context which can be used to lookup the node from the database.
     * @param historyId
     *            The id of the node we are interested in
     * @return The history graph node for the given id.
     * @throws TeamRepositoryException
     */
    public static HistoryGraphNode fetch(ScmTransactionContext rtc, UUID historyId) throws TeamRepositoryException {
        return rtc.fetchHistoryGraphNodeById(historyId);
    }

    /**
     * Answer a configuration object which represents the configuration at this point in history. An existing
     * configuration for the node is reused; otherwise one is built and, for a sane frozen era in a writable
     * transaction, cached.
     * 
     * @param liveEra
     * @param nodeHash
     * @param knownToBeSane
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static ConfigurationHandle buildConfiguration(boolean liveEra, String nodeHash, boolean knownToBeSane,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // A configuration already recorded for this node hash is returned as is, skipping both the
        // build and the caching step below.
        ConfigurationHandle configForChangeHistory = rtc.getConfigForHistoryGraphNode(nodeHash);
        if (configForChangeHistory != null)
            return configForChangeHistory;

        // Building goes through buildConfigurationInTransaction, which forwards to the hash-based
        // builder that reads the node's latest item states.
        configForChangeHistory = buildConfigurationInTransaction(nodeHash, knownToBeSane, rtc);
        // Caching happens only in a writable transaction, only for a frozen era (liveEra false)
        // and only when the caller vouches that the result is sane; a live-era or unverified
        // configuration is returned without being cached.
        if (!rtc.isReadOnly()) {
            if (!liveEra) {
                // Configuration is sane, store those to be cached for frozen era
                if (knownToBeSane)
                    rtc.cacheConfigurationForFrozenEra(configForChangeHistory);
            }
        }
        return configForChangeHistory;
    }

    /**
     * @param entry
     * @param knownToBeSane
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static ConfigurationHandle buildConfiguration(ComponentEntry entry, boolean knownToBeSane,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // Remote entries skip both the per-entry lookup and the per-entry configuration and get
        // the node configuration directly.
        if (!rtc.isRemote(entry)) {
            ConfigurationHandle config = rtc.getConfigForComponentEntry(entry);
            if (config != null)
                return config;
        }
        // liveEra is passed as true, so a configuration built on behalf of a component entry is
        // never cached here as a frozen-era configuration.
        ConfigurationHandle configuration = HistoryGraphUtil.buildConfiguration(true, entry.getHistoryGraphNode(),
                knownToBeSane, rtc);
        // For a local entry the node configuration is handed to createConfiguration together with
        // the entry, and that new configuration is what the caller receives instead of the node
        // configuration.
        if (!rtc.isRemote(entry))
            return rtc.createConfiguration(entry, configuration, true, knownToBeSane);
        return configuration;
    }

    /**
     * @param nodeHash
     * @return
     * @throws TeamRepositoryException
     */
    public static ConfigurationHandle buildConfigurationInTransaction(String nodeHash, boolean knownToBeSane,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // Adds no behaviour; buildConfiguration(liveEra, ...) reaches the hash-based builder
        // through this method.
        return HistoryGraphUtil.buildConfiguration(nodeHash, knownToBeSane, rtc);
    }

    /**
     * @param nodeHash
     * @return
     * @throws TeamRepositoryException
     */
    public static ConfigurationHandle buildConfiguration(String nodeHash, boolean knownToBeSane,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // The result carries the latest state handle of every item at the node, plus an optional
        // id of a configuration that can serve as a base.
        LatestStateForAllItemsInResult latestStateForAllItemsIn = rtc.retrieveLatestStateForAllItemsIn(nodeHash, false);
        UUID cachedConfiguration = latestStateForAllItemsIn.getConfigurationId();
        // Without a configuration id every item state becomes an addition to an empty
        // configuration; with one, only the differences from that configuration are written. Both
        // paths start from the same handle list.
        if (cachedConfiguration == null)
            return buildConfigurationFromCompleteStateCollection(
                    Arrays.asList(latestStateForAllItemsIn.getHandles()), rtc, nodeHash, knownToBeSane);

        // A bare handle carrying only the configuration id is enough for the delta builder, which
        // reads the base selections through the context.
        ConfigurationHandle handle = ScmFactory.eINSTANCE.createConfigurationHandle();
        handle.setItemId(cachedConfiguration);
        return buildConfigurationFromCachedConfiguration(Arrays.asList(latestStateForAllItemsIn.getHandles()), handle,
                rtc, nodeHash, knownToBeSane);

    }

    /**
     * Creates a new configuration in which every given state is an addition.
     * 
     * @param states
     * @param rtc
     * @param nodeHash
     * @return
     * @throws TeamRepositoryException
     */
    private static ConfigurationHandle buildConfigurationFromCompleteStateCollection(
            Collection<IVersionableHandle> states, ScmTransactionContext rtc, String nodeHash, boolean knownToBeSane)
            throws TeamRepositoryException {
        // Selections are keyed by item id, and states without a state id never reach them.
        final Map<UUID, StateSelection> selections = getSelectionsFromStates(states, rtc);
        Configuration config = rtc.createConfiguration(nodeHash, knownToBeSane);
        // Every selection goes in as an addition, while deletions and modifications stay empty,
        // because the new configuration has no base to differ from.
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            @Override
            public Collection<StateSelection> getAdditions() {
                return selections.values();
            }

            @Override
            public List<StateSelection> getDeletions() {
                return Collections.emptyList();
            }

            @Override
            public List<StateSelection> getModifications() {
                return Collections.emptyList();
            }
        });
        return config;
    }

    /**
     * Simple method to put set the related state ID's into a map. This is used to aid in the assembly of a configuration.
     * 
     * @param states
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    private static Map<UUID, StateSelection> getSelectionsFromStates(Collection<IVersionableHandle> states,
                                                                     ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // A capacity of size / 0.75 holds every entry without rehashing under the default load
        // factor; for 300 states that is 400 slots.
        Map<UUID, IVersionableHandle> byStateId = new HashMap<UUID, IVersionableHandle>((int) (states.size() / .75));
        List<IVersionableHandle> filtered = new ArrayList<IVersionableHandle>(states.size());
        // States with a null state id are left out of both the lookup map and the fetch list. When
        // two handles share a state id, the later one wins in the map.
        for (IVersionableHandle v : states) {
            if (v.getStateId() != null) {
                byStateId.put(v.getStateId(), v);
                filtered.add(v);
            }
        }
        Map<UUID, StateSelection> selections = new HashMap<UUID, StateSelection>((int) (states.size() / .75));
        // The property store, sized for all states, is filled with the name and parent of each
        // state id; only state ids present in the store produce selections.
        IVersionablePropertyCache store = StateUtils.createVersionableMapping(states.size());
        StateUtils.fetchVersionableProperties(filtered, rtc, store);

        for (UUID stateId : store.stateIds()) {
            StateSelection selection = ScmFactory.eINSTANCE.createStateSelection();
            IVersionableHandle handle = byStateId.get(stateId);
            // The item handle is recreated from type and item id with a null state id, so the
            // selection refers to the item itself and the state travels separately through
            // setState.
            selection.setItem((IVersionableHandle) handle.getItemType().createItemHandle(handle.getItemId(), null));
            selection.setName(store.getName(stateId));
            selection.setParent(store.getParent(stateId));
            selection.setState(stateId);
            // Keyed by item id, so when two states of the same item are present only the one
            // processed last survives.
            selections.put(handle.getItemId(), selection);
        }

        return selections;
    }

    /**
     * This will patch in the contents of a configuration into the complete collection of states handles. This will
     * return a set of deltas (additions, deletions, modifications) relative to the base configuration.
     * 
     * @param states
     * @param baseConfig
     * @param rtc
     * @param nodeHash
     * @return
     * @throws TeamRepositoryException
     */
    private static ConfigurationHandle buildConfigurationFromCachedConfiguration(final List<IVersionableHandle> states,
                                                                                 ConfigurationHandle baseConfig,
                                                                                 ScmTransactionContext rtc,
                                                                                 String nodeHash,
                                                                                 boolean knownToBeSane)
            throws TeamRepositoryException {
        // The new configuration is created on top of baseConfig, and only the deltas computed
        // below are written into it.
        Configuration config = rtc.createConfiguration(nodeHash, baseConfig, true, knownToBeSane);
        // Reads the base configuration's selections for the items of the given states; each one is
        // matched below against the override for the same item id.
        Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(baseConfig, states, null, 2);
        // Overrides are the node's actual states, built exactly as for a complete configuration
        // and keyed by item id.
        final Map<UUID, StateSelection> overrides = getSelectionsFromStates(states, rtc);
        final Map<UUID, StateSelection> deletions = new HashMap<UUID, StateSelection>();
        final Map<UUID, StateSelection> additions = new HashMap<UUID, StateSelection>();
        final Map<UUID, StateSelection> modifications = new HashMap<UUID, StateSelection>();

        // Worked case: base A=s1, B=s2, C with no state, D=s5 and overrides A=s1, B=s3, C=s4 with
        // nothing for D give no entry for A, a modification to s3 for B, an addition of s4 for C
        // and a deletion for D. Only items present in the retrieved base selections are compared.
        for (StateSelection ss : selections.values()) {
            StateSelection ns = overrides.get(ss.getItem().getItemId());
            // A base selection without a state means the item is absent from the base, so an
            // override becomes an addition; with no override the item stays absent and nothing is
            // recorded.
            if (ss.getState() == null) {
                if (ns != null) {
                    additions.put(ns.getItem().getItemId(), ns);
                }
            } else {
                // An item with a base state but no override is removed; the deletion selection
                // carries only the item handle, with no state, name or parent.
                if (ns == null) {
                    ns = ScmFactory.eINSTANCE.createStateSelection();
                    ns.setItem(ss.getItem());
                    deletions.put(ss.getItem().getItemId(), ns);
                } else {
                    // Equal states on both sides are left out entirely, so the written delta lists
                    // only real changes.
                    if (!ns.getState().equals(ss.getState())) {
                        modifications.put(ns.getItem().getItemId(), ns);
                    }
                }
            }
        }

        // The anonymous view hands out the three maps as they stand, so they must be complete
        // before this call; addConfigurationChanges reads them from here.
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            @Override
            public Collection<StateSelection> getAdditions() {
                return additions.values();
            }

            @Override
            public Collection<StateSelection> getDeletions() {
                return deletions.values();
            }

            @Override
            public Collection<StateSelection> getModifications() {
                return modifications.values();
            }
        });

        return config;
    }

    public static List<IChangeSetHandle> activeChangeSetHandles(ScmTransactionContext rtc, String historyGraphNode)
            throws TeamRepositoryException {
        return rtc.activeChangeSetHandles(historyGraphNode);
    }

    /**
     * Different ways of sorting the update report in order to get as close to the original edit sequence as possible.
     */
    public enum Ordering {
        /**
         * ORIGINAL keeps the given order, BY_DATE sorts by last updated date, BY_GRAPH builds a
         * weighted dependency graph and BY_HGN walks the history graph.
         */
        ORIGINAL, BY_HGN, BY_DATE, BY_GRAPH
    }

    /**
     * perComponentChangeSets must hold the fetched ChangeSet objects for the same change sets as
     * originalEntries, since the reorderings look handles up by item id; hash names the node whose
     * configuration anchors the graph ordering.
     */
    public static List<IChangeSetHandle> determineOrReorderEntries(Ordering ordering,
                                                                   List<IChangeSetHandle> originalEntries,
                                                                   ScmTransactionContext rtc,
                                                                   List<ChangeSet> perComponentChangeSets, String hash)
            throws TeamRepositoryException {
        switch (ordering) {
        case ORIGINAL:
            return originalEntries;
        case BY_DATE:
            return reorderByDate(rtc, originalEntries, perComponentChangeSets);
        case BY_GRAPH:
            return reorderByWeightedGraph(rtc, originalEntries, perComponentChangeSets, hash, rtc.getLog());
        // BY_HGN reaches this default branch; both reorderings that log take their log from the
        // context.
        default:
            return reorderByHGN(rtc, originalEntries, perComponentChangeSets, rtc.getLog());
        }
    }

    /**
     * Compares by item id position by position, so the same change sets in a different order are
     * not equal, while two empty lists are.
     */
    public static boolean sameOrdering(List<IChangeSetHandle> o1, List<IChangeSetHandle> o2) {
        if (o1.size() != o2.size()) {
            return false;
        }
        for (int i = 0; i < o1.size(); i++) {
            IChangeSetHandle e1 = o1.get(i);
            IChangeSetHandle e2 = o2.get(i);
            if (!e1.sameItemId(e2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A much faster and simpler way of sorting the updates involves simply returning them ordered by the updated date of the change set.
     * 
     * @param rtc
     *            A persistence context
     * @param originalEntries
     *            The list of changes sets in the update
     * @param perComponentChangeSets
     *            The same list of updates, but fetched as data object's
     * @return A reordered version of the change set list.
     */
    private static List<IChangeSetHandle> reorderByDate(ScmTransactionContext rtc,
                                                        List<IChangeSetHandle> originalEntries,
                                                        List<ChangeSet> perComponentChangeSets) {
        // Table from change set id to the caller's handle, tolerating repeated entries, so the
        // sorted change sets can be mapped back to the handles the caller passed.
        Map<UUID, IChangeSetHandle> entriesByChangeSetId = ConfigUtil.tableForItemsTolerateDuplicates(originalEntries);
        ArrayList<ChangeSet> clonedList = new ArrayList<ChangeSet>(perComponentChangeSets);
        // Sorting a copy leaves the caller's list untouched; the comparator puts the earliest
        // last-updated date first.
        Collections.sort(clonedList, LAST_UPDATED_DATE_COMPARATOR);
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        Set<UUID> actives = new HashSet<UUID>();
        for (ChangeSet cs : clonedList) {
            if (cs.isActive()) {
                actives.add(cs.getItemId());
            }
            // Each sorted change set is mapped back by id; a change set with no matching handle in
            // originalEntries contributes a null entry.
            result.add(entriesByChangeSetId.get(cs.getItemId()));
        }
        // Active change sets collected in the loop are then moved after all inactive ones, keeping
        // date order inside each group.
        return ensureActiveFirst(result, actives);
    }

    /**
     * @param rtc
     * @param originalEntries
     * @param perComponentChangeSets
     * @param log
     * @return
     * @throws TeamRepositoryException
     */
    private static List<IChangeSetHandle> reorderByHGN(ScmTransactionContext rtc,
                                                       List<IChangeSetHandle> originalEntries,
                                                       List<ChangeSet> perComponentChangeSets, Log log)
            throws TeamRepositoryException {
        // Indexes the fetched change sets by id; removing entries from this map in the final loop
        // tracks which ones are still to be placed.
        Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
        for (ChangeSet cs : perComponentChangeSets) {
            changeSets.put(cs.getItemId(), cs);
        }
        // A live key view: removals from changeSets in the final loop also shrink this set, so an
        // id already placed no longer passes the contains test there.
        Set<UUID> changeSetIds = changeSets.keySet();
        // One node per change set is expected; fewer nodes than change sets means some change set
        // has no node, and the original order is returned unchanged.
        List<HistoryGraphNode> nodes = rtc.getGraphNodesForChangeSets(originalEntries);
        if (nodes.size() < changeSets.size()) {
            // this shouldn't happen, but just in case ...
            return originalEntries;
        }

        // The comparator built with true sorts by descending rank, so first() is the highest rank,
        // last() the lowest, and descendingIterator walks from the lowest rank upward.
        TreeSet<HistoryGraphNode> sortedByRank = new TreeSet<HistoryGraphNode>(new HistoryGraphNodeRankComparator(true));
        sortedByRank.addAll(nodes);

        // The lowest rank among the change sets' nodes bounds every history walk below.
        long smallestRank = (sortedByRank.last()).getRank();

        // One cache is shared by all candidate walks, so a later walk that reaches a node recorded
        // by an earlier walk stops there and builds on the earlier record.
        HistoryGraphNodeCache cache = new HistoryGraphNodeCache();
        HistoryGraphNode magicNode = null;
        // Only nodes from the n-th lowest rank upward are tried as candidates: with ranks 10, 12
        // and 15 for three change sets, the nodes at 10 and 12 are skipped and 15 is tested first.
        int nodesToSkip = changeSets.size() - 1;
        for (Iterator<HistoryGraphNode> iterator = sortedByRank.descendingIterator(); iterator.hasNext();) {
            HistoryGraphNode hgn = iterator.next();
            if (nodesToSkip-- > 0) {
                continue;
            }
            // Each candidate's history is walked down to the lowest rank to collect which wanted
            // change sets appear; the provider opens a fresh iterator for each walk.
            Set<UUID> found = findHGNsForIterator(new Merger.ScmIteratorProvider<HistoryGraphNode>() {
                @Override
                public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
                    return HistoryGraphUtil.getIterator(hgn, smallestRank, rtc);
                }
            }, changeSetIds, cache);
            // The first candidate in rising rank order whose history holds every change set is
            // used to read the order; if none qualifies the original order is kept.
            if (found.equals(changeSetIds)) {
                magicNode = hgn;
                break;
            }
        }
        if (magicNode == null) {
            return originalEntries;
        }
        Merger.ScmIterator<HistoryGraphNode> iterator = getIterator(magicNode, smallestRank, rtc);
        // The rank gap is passed only as a size hint to the iterator; with the chosen node at 15
        // and lowest rank 10 the hint is 5.
        int remaining = (int) (magicNode.getRank() - smallestRank);
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        Set<UUID> actives = new HashSet<UUID>();
        try {
            // Walks from the chosen node toward older nodes and ends once every change set is
            // placed or the walk passes the lowest rank.
            for (; iterator.hasNext(remaining);) {
                HistoryGraphNode hgn = iterator.next(1);
                if (changeSetIds.contains(hgn.getChangeSetId())) {
                    ChangeSet cs = changeSets.remove(hgn.getChangeSetId());
                    if (cs.isActive()) {
                        actives.add(cs.getItemId());
                    }
                    // Inserting at index 0 reverses the newest-first walk, so the finished list
                    // runs oldest to newest.
                    result.add(0, cs);
                }
                if (changeSets.isEmpty())
                    break;
            }
        } finally {
            iterator.close();
        }
        // Active change sets are then moved after the inactive ones, keeping history order within
        // each group.
        return ensureActiveFirst(result, actives);

    }

    /**
     * @param startingNode
     * @param minimumRank
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static Merger.ScmIterator<HistoryGraphNode> getIterator(final HistoryGraphNode startingNode,
                                                                   final long minimumRank, final ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Wraps a plain history iterator so the walk stops at minimumRank: the first node at or
        // below the bound is still returned, but nothing after it.
        return new Merger.ScmIterator<HistoryGraphNode>() {
            final Merger.ScmIterator<HistoryGraphNode> iterator;

            long currentRank;
            {
                iterator = rtc.getHistoryGraphNodeIterator(startingNode.getHashIdentifier());
                // Starting one above the start node's rank lets the first hasNext succeed whenever
                // the start node's rank is at least minimumRank.
                currentRank = startingNode.getRank() + 1;
            }

            public boolean hasNext(int desiredMax) throws TeamRepositoryException {
                // currentRank is the rank of the last node returned, so once a node at or below
                // minimumRank has been handed out the walk reports no more nodes. Example:
                // minimumRank 10 and nodes 12, 11, 10, 9 yield 12, 11 and 10.
                return currentRank > minimumRank && iterator.hasNext(desiredMax);
            }

            public HistoryGraphNode next(int desiredMax) throws TeamRepositoryException {
                HistoryGraphNode node = iterator.next(desiredMax);
                currentRank = node.getRank();
                return node;
            }

            public void close() throws TeamRepositoryException {
                iterator.close();
            }

        };
    }

    /**
     * @param originalEntries
     * @param actives
     * @return
     */
    private static List<IChangeSetHandle> ensureActiveFirst(List<IChangeSetHandle> originalEntries, Set<UUID> actives) {
        // With no active change sets the same list instance is returned, not a copy.
        if (actives.isEmpty()) {
            return originalEntries;
        }
        // Stable partition: inactive entries keep their relative order and active ones follow in
        // theirs. For A, B*, C, D* with stars marking actives the result is A, C, B*, D*.
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        List<IChangeSetHandle> activeEntries = new ArrayList<IChangeSetHandle>(actives.size());
        for (IChangeSetHandle e : originalEntries) {
            if (actives.contains(e.getItemId())) {
                activeEntries.add(e);
            } else {
                result.add(e);
            }
        }
        result.addAll(activeEntries);
        return result;
    }

    /**
     * Returns the inactive change sets in graph order followed by the active ones, or the original
     * order with actives moved last when no item is changed by more than one inactive change set.
     */
    private static List<IChangeSetHandle> reorderByWeightedGraph(ScmTransactionContext rtc,
                                                                 List<IChangeSetHandle> originalEntries,
                                                                 List<ChangeSet> perComponentChangeSets, String hash,
                                                                 Log log) throws TeamRepositoryException {
        /*
         * Orders the change sets by building a weighted graph between them from the before and after states of the
         * items they share, anchored by the current configuration and the active change sets.
         */

        Map<UUID, IChangeSetHandle> entriesByChangeSetId = ConfigUtil.tableForItemsTolerateDuplicates(originalEntries);
        // Maps each inactive change set id to its changes keyed by item id; active change sets
        // never become graph vertices.
        Map<UUID, Map<UUID, IChange>> changeMaps = new HashMap<UUID, Map<UUID, IChange>>((int) (perComponentChangeSets
                .size() / .75));
        // Item id to the inactive change sets that change it, used to find items touched more than
        // once.
        Map<UUID, Set<UUID>> itemIdToChangeSetIds = new HashMap<UUID, Set<UUID>>();
        // Handles of every item changed by any of the change sets, used to read their currently
        // selected states.
        Map<UUID, IVersionableHandle> affectedItems = ConfigUtil.affectedItemsMap(perComponentChangeSets);
        Set<UUID> actives = new HashSet<UUID>(originalEntries.size());
        // Item id to the before state of the active change to it; when several active change sets
        // change the same item, the one iterated last wins.
        Map<UUID, UUID> activeBeforeStates = new HashMap<UUID, UUID>();
        for (ChangeSet cs : perComponentChangeSets) {
            Map<UUID, IChange> toMap = ConfigUtil.changeSetToMap(cs);
            UUID csId = cs.getItemId();
            // Active change sets contribute only their before states, which later link the
            // inactive change sets that produce those states to the active anchor.
            if (cs.isActive()) {
                actives.add(csId);
                for (Map.Entry<UUID, IChange> e : toMap.entrySet()) {
                    activeBeforeStates.put(e.getKey(), ((Change) e.getValue()).getBefore());
                }
            } else {
                changeMaps.put(csId, toMap);
                for (UUID itemId : toMap.keySet()) {
                    Set<UUID> csIds = itemIdToChangeSetIds.get(itemId);
                    if (csIds == null) {
                        csIds = new HashSet<UUID>();
                        itemIdToChangeSetIds.put(itemId, csIds);
                    }
                    csIds.add(csId);
                }
            }
        }

        // Only items changed by more than one change set constrain the ordering.
        Set<UUID> itemsWhichHaveDependencies = new HashSet<UUID>(itemIdToChangeSetIds.size());
        // For example, an item changed by both A and B qualifies, while one changed only by C does
        // not.
        for (Map.Entry<UUID, Set<UUID>> entry : itemIdToChangeSetIds.entrySet()) {
            if (entry.getValue().size() > 1) {
                itemsWhichHaveDependencies.add(entry.getKey());
            }
        }

        // No shared item means no ordering constraint, so the given order is kept apart from
        // moving actives last, and no configuration is read.
        if (itemsWhichHaveDependencies.isEmpty()) {
            // Fast check to see if it really isn't needed.
            return ensureActiveFirst(originalEntries, actives);
        }
        // Filled by retrieveStateSelections with the selection of every affected item in the
        // configuration recorded for hash.
        SelectionTable selections = new SelectionTable((int) (affectedItems.size() / .75));
        rtc.retrieveStateSelections(rtc.getConfigForHistoryGraphNode(hash), affectedItems.values(), selections, 2);

        // Vertices are the inactive change set ids plus two generated anchor ids, one standing for
        // the current configuration and one for the active change sets.
        Set<UUID> itemIds = new HashSet<UUID>(changeMaps.keySet());
        Set<UUID> shills = new HashSet<UUID>();
        shills.add(CONFIGURATION_SHILL);
        shills.add(ACTIVE_SHILL_ID);
        itemIds.addAll(shills);
        WeightedGraph<UUID> graph = new WeightedGraph<UUID>(itemIds, shills, log);

        // Edges are built item by item and accumulate, so a pair linked through several items
        // carries the sum of their weights.
        for (UUID itemId : itemsWhichHaveDependencies) {
            Map<UUID, Set<UUID>> afterStateToCsId = new HashMap<UUID, Set<UUID>>((int) (changeMaps.size() / .75));
            Map<UUID, Set<UUID>> beforeStateToCsId = new HashMap<UUID, Set<UUID>>((int) (changeMaps.size() / .75));

            Set<UUID> cSetIds = itemIdToChangeSetIds.get(itemId);
            // For each change set touching the item, its before state and any merged-in states
            // count as inputs and its after state as output.
            for (UUID csId : cSetIds) {
                Set<UUID> b = new HashSet<UUID>();
                Map<UUID, IChange> changeMap = changeMaps.get(csId);
                Change change = (Change) changeMap.get(itemId);
                // A null before state adds no input, and null merge states are skipped the same
                // way.
                if (change.getBefore() != null) {
                    b.add(change.getBefore());
                }
                for (MergeState m : change.getMerges()) {
                    if (m.getState() != null) {
                        b.add(m.getState());
                    }
                }
                UUID ending = change.getAfter();
                Set<UUID> e = afterStateToCsId.get(ending);
                if (e == null) {
                    e = new HashSet<UUID>();
                    afterStateToCsId.put(ending, e);
                }
                e.add(csId);

                for (UUID before : b) {
                    Set<UUID> bf = beforeStateToCsId.get(before);
                    if (bf == null) {
                        bf = new HashSet<UUID>();
                        beforeStateToCsId.put(before, bf);
                    }
                    bf.add(csId);
                }
            }

            // The item's selected state in the configuration for hash decides which change sets
            // start from the present state.
            StateSelection stateSelection = selections.get(itemId);
            UUID selected = stateSelection.getState();
            // Each change set starting from the selected state gets a weight-1 edge from the
            // configuration anchor. Worked case: item X selected at s1, A changes s1 to s2 and B
            // changes s2 to s3, so only A gets an anchor edge.
            if (selected != null) {
                Set<UUID> csIdsAsBefores = beforeStateToCsId.get(selected);
                // When no change set starts from the selected state, this continue also skips the
                // active and chain edges below for this item.
                if (csIdsAsBefores == null) {
                    continue;
                }
                for (UUID csId : csIdsAsBefores) {
                    int value = 1;
                    WeightedGraph.GraphEdge<UUID> edge = graph.getEdge(CONFIGURATION_SHILL, csId);
                    if (edge == null) {
                        graph.addEdge(new WeightedGraph.GraphEdge<UUID>(CONFIGURATION_SHILL, csId, value));
                    } else {
                        graph.updateWeight(CONFIGURATION_SHILL, csId, (edge.getWeight() + value));
                    }
                }
            }

            // Each change set producing the before state of an active change gets an edge of
            // weight 1000 from the active anchor, far above the weight-1 edges, so its incoming
            // weight dominates its outgoing weight.
            if (activeBeforeStates.containsKey(itemId)) {
                UUID before = activeBeforeStates.get(itemId);
                if (before != null) {
                    Set<UUID> csIdsAsAfters = afterStateToCsId.get(before);
                    if (csIdsAsAfters != null) {
                        for (UUID csId : csIdsAsAfters) {
                            int value = 1000;
                            WeightedGraph.GraphEdge<UUID> edge = graph.getEdge(ACTIVE_SHILL_ID, csId);
                            if (edge == null) {
                                graph.addEdge(new WeightedGraph.GraphEdge<UUID>(ACTIVE_SHILL_ID, csId, value));
                            } else {
                                graph.updateWeight(ACTIVE_SHILL_ID, csId, edge.getWeight() + value);
                            }
                        }
                    }
                }
            }

            // Chain edges: a change set producing a state gets a weight-1 edge to each change set
            // starting from that state, including through a merge state. In the worked case s2
            // links A to B, so A ends with incoming 1 and outgoing 1 and B with incoming 1 and
            // outgoing 0.
            for (UUID beforeState : beforeStateToCsId.keySet()) {
                Set<UUID> csIdsAsBefores = beforeStateToCsId.get(beforeState);
                Set<UUID> csIdsAsAfters = afterStateToCsId.get(beforeState);
                if (csIdsAsAfters == null || csIdsAsAfters.isEmpty()) {
                    continue;
                }
                for (UUID to : csIdsAsBefores) {
                    for (UUID from : csIdsAsAfters) {
                        int value = 1;
                        WeightedGraph.GraphEdge<UUID> edge = graph.getEdge(from, to);
                        if (edge == null) {
                            graph.addEdge(new WeightedGraph.GraphEdge<UUID>(from, to, value));
                        } else {
                            graph.updateWeight(from, to, edge.getWeight() + value);
                        }
                    }
                }
            }

        }
        // Positions fill from both ends: l counts up from 1 and u down from the vertex count
        // including the two anchors, while the TreeMap keeps positions sorted for the read-out.
        Map<Integer, UUID> ordering = new TreeMap<Integer, UUID>();
        int l = 1;
        int u = graph.vertices().size();
        // Runs until only as many vertices remain as there are anchors, or until the two counters
        // cross.
        while (graph.vertices().size() > shills.size()) {
            // A vertex with less incoming than outgoing weight takes the next low position,
            // otherwise the next high one. With three change sets and two anchors, l starts at 1
            // and u at 5, so a vertex with incoming 0 and outgoing 2 goes to 1 and one with
            // incoming 2 and outgoing 0 goes to 5.
            UUID i = graph.getMinimallyWeightedVertice();
            int winOfi = graph.getIncomingWeights(i);
            int woutOfi = graph.getOutgoingWeights(i);
            if (winOfi < woutOfi) {
                // A position can be taken only once; finding an earlier occupant raises an
                // IllegalStateException, which is logged before it is thrown.
                UUID last = ordering.put(l, i);
                if (last != null) {
                    IllegalStateException ise = new IllegalStateException();
                    log.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
                l++;
            } else {
                UUID last = ordering.put(u, i);
                if (last != null) {
                    IllegalStateException ise = new IllegalStateException();
                    log.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
                u--;
            }
            graph.removeVertice(i);
            if (u < l) {
                break; // stop once the lower and upper positions cross
            }
        }

        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        for (Integer i : ordering.keySet()) {
            UUID csId = ordering.get(i);
            // Anchor ids that were placed are skipped; gaps between positions do not matter
            // because only the key order is used.
            if (shills.contains(csId)) {
                continue;
            }
            IChangeSetHandle entry = entriesByChangeSetId.get(csId);
            result.add(entry);
        }

        // Active change sets are appended in set iteration order after the ordered ones, and the
        // following ensureActiveFirst leaves them at the end.
        for (UUID csId : actives) {
            IChangeSetHandle entry = entriesByChangeSetId.get(csId);
            result.add(entry);
        }

        return ensureActiveFirst(result, actives);
    }

    /**
     * A null list or handle is rejected with IllegalArgumentException; membership is by item id,
     * not object identity.
     */
    public static boolean changeSetInEntryList(IChangeSetHandle changeSetHandle, List<IChangeSetHandle> entries) {
        if ((entries == null) || (changeSetHandle == null)) {
            throw new IllegalArgumentException();
        }
        for (IChangeSetHandle e : entries) {
            if (e.sameItemId(changeSetHandle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps node order and one handle per node, repeated change sets included.
     */
    public static List<IChangeSetHandle> extractChangeSets(List<HistoryGraphNode> nodes) {
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();
        for (HistoryGraphNode hgn : nodes) {
            result.add(hgn.getChangeSetHandle());
        }
        return result;
    }

    public static List<ChangeSet> extractChangeSets(List<? extends IChangeSetHandle> entries,
                                                    ScmTransactionContext rtc) throws TeamRepositoryException {
        return FetchUtil.fetchAllLatest(entries, rtc);

    }

    /**
     * Process each item independently. Map each item into a graphical form and build up the information used both for the update report and as a basis for selection of the current state.
     * 
     * @param stateProperties
     *            A cache mapping state UUID to name and parent information.
     */
    protected static void processItemByItem(ScmTransactionContext rtc, boolean preflight, IWorkspaceHandle workspace,
                                            Map<UUID, IVersionableHandle> affectedItemHandles,
                                            ItemHistoryMap itemHistories, ItemReportStore itemUpdateReportPieces,
                                            SelectionTable currentStateSelections,
                                            Map<UUID, Conflict> currentConflicts,
                                            Map<UUID, Change> activeChangesBeforeOp,
                                            Map<UUID, ModifiedStateSelection> modifiedStateSelections,
                                            ConfigurationHandle config,
                                            IVersionablePropertyCache stateProperties, IComponent component,
                                            Set<UUID> conflictedItemIds, GapUtil.GapInfoCollector collector)
            throws TeamRepositoryException {

        // Let's now scan this information to see which items had truly ambiguous results, and which ones we can derive
        // for ourselves.
        Set<UUID> trulyConflicted = itemHistories.scanForAmbiguities(affectedItemHandles.keySet());
        // Ambiguous items are added to the caller's conflictedItemIds, which this method extends
        // rather than replaces; trulyConflicted keeps just this scan's result for the incidental
        // test below.
        conflictedItemIds.addAll(trulyConflicted);

        // Check the groups of items for contradictory plans of resolution; items that cannot be updated are
        // collected in mayNotUpdateSelectionIds.
        Set<UUID> mayUpdateSelectionIds = new HashSet<UUID>(affectedItemHandles.keySet());
        // The analysis fills this set with items whose selection must be held back, starting from
        // all affected items as candidates to update.
        Set<UUID> mayNotUpdateSelectionIds = new HashSet<UUID>();

        // The analysis sees end states derived from histories, current selections, existing
        // conflicts and active changes; run receives no progress monitor here.
        ConflictGroupAnalysisOperation helper = new ConflictGroupAnalysisOperation(mayUpdateSelectionIds,
                mayNotUpdateSelectionIds, stateProperties, itemHistories.createEndStateMap(currentStateSelections,
                        currentConflicts, activeChangesBeforeOp, rtc.getLog()), currentStateSelections, component,
                rtc.getLog());
        helper.run(null);
        Set<UUID> activeConflicts = new HashSet<UUID>();

        // This one contains all the conflicts -- incidental and real.
        conflictedItemIds.addAll(mayNotUpdateSelectionIds);
        // Conflicted items now cover ambiguous items, held-back items and whatever the caller had
        // already put into the set.
        itemUpdateReportPieces.markAsConflicted(conflictedItemIds);

        // Now to determine the state selections
        Set<UUID> affectedItemIdsInGroup = affectedItemHandles.keySet();
        Set<UUID> unconflictedItemIdsInGroup = new HashSet<UUID>();
        unconflictedItemIdsInGroup.addAll(affectedItemIdsInGroup); // currently this is just all changes
        // Unconflicted items move straight to their single end state, while every other affected
        // item goes through the conflict branch.
        unconflictedItemIdsInGroup.removeAll(conflictedItemIds);

        Set<UUID> incidentalConflicts = new HashSet<UUID>();
        for (Iterator<UUID> it2 = affectedItemIdsInGroup.iterator(); it2.hasNext();) {
            UUID itemId = it2.next();
            VItemHistory itemHistory = itemHistories.get(itemId);

            // The loop expects a current selection and a history for every affected item; a
            // missing one ends in a NullPointerException.
            StateSelection sel = currentStateSelections.get(itemId);

            VersionableHandle itemHandle = (VersionableHandle) sel.getItem();
            UUID stateId = sel.getState();

            // The old current state is recorded for every item, conflicted or not, before a new
            // one is chosen.
            IVState oldCurrent = new UUState(stateId);
            itemUpdateReportPieces.setOldCurrent(itemId, oldCurrent.getStateUUID());

            IVState newCurrent;
            if (unconflictedItemIdsInGroup.contains(itemId)) {
                // Clean update: the common ancestor is taken to be the old state, and the proposed
                // and merge states both equal the new end state.
                newCurrent = itemHistory.endState(); // Must be equal to end state
                UUID newStateId = newCurrent.getStateUUID();
                itemUpdateReportPieces.setNewCurrent(itemId, newStateId);
                itemUpdateReportPieces.setCommonAncestor(itemId, oldCurrent.getStateUUID());
                itemUpdateReportPieces.setProposedCurrent(itemId, newStateId);
                itemUpdateReportPieces.setMergeState(itemId, newStateId);
            } else {
                // Any changes we make are considered an update conflict!
                if (!trulyConflicted.contains(itemId)) {
                    incidentalConflicts.add(itemId);
                }
                // A conflicted item keeps its current state unless one of the two-end-state cases
                // below moves it.
                newCurrent = oldCurrent;
                IVState proposedCurrent; // This will represent the currently selected contributing state
                IVState merge;
                IVState oldProposed;
                IVState oldRealProposed;
                IVState originalSelected;
                IVState oldCommon;
                // An existing conflict supplies the earlier proposed state, the proposed state
                // recomputed against the active change from before the operation, the originally
                // selected state and the earlier common ancestor; without a conflict only
                // originalSelected is set, to the current state.
                Conflict c = currentConflicts.get(itemHandle.getItemId());
                if (c != null) {
                    oldProposed = new UUState(c.getProposedContributorStateId());
                    UUID oldRealProposedId = ConflictUtils.getProposedState(c, activeChangesBeforeOp.get(itemId),
                            rtc.getLog());
                    oldRealProposed = new UUState(oldRealProposedId);
                    originalSelected = new UUState(c.getOriginalSelectedContributorStateId());
                    oldCommon = new UUState(c.getCommonAncestorStateId());
                } else {
                    oldProposed = null;
                    oldRealProposed = null;
                    originalSelected = newCurrent;
                    oldCommon = null;
                }
                IVState best;
                // The active change, if any, decides the merge state: when its after state differs
                // from the state being selected, the item is flagged as an active conflict and the
                // selected state becomes the merge state.
                IVChange active = itemHistory.getActiveChange();
                List<IVState> possibleStates = itemHistory.endStates();

                // One end state: it becomes the proposed state, the selection stays put, and the
                // common ancestor falls back to the old current state when the history gives none.
                if (possibleStates.size() == 1) {
                    proposedCurrent = itemHistory.endState();
                    best = itemHistory.commonAncestor(newCurrent, proposedCurrent);
                    if (best == null) {
                        best = oldCurrent; // very conservative choice.
                    }
                    if (active != null && !active.afterState().equals(newCurrent)) {
                        activeConflicts.add(itemId);
                        merge = newCurrent;
                    } else {
                        merge = proposedCurrent;
                    }
                } else if (possibleStates.size() == 2) {
                    // There are two contibuting/proposed states.
                    IVState s0 = possibleStates.get(0);
                    IVState s1 = possibleStates.get(1);
                    // If one end state is the current selection, the other becomes the proposed
                    // state and the selection does not move; end states s0 = current and s1 give
                    // proposed s1.
                    if (s0.equals(oldCurrent)) {
                        proposedCurrent = s1;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                    } else if (s1.equals(oldCurrent)) {
                        proposedCurrent = s0;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                    } else if (s0.equals(oldRealProposed)) {
                        // One end state equals the proposed state of the existing conflict, so the
                        // selection moves to the other end state. An item the analysis held back
                        // cannot move and throws the N-way exception instead, with the path in the
                        // message when it is known.
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
                            IItemInfoData data = IItemInfoData.FACTORY
                                    .create(workspace, component, itemHandle, pathOrNull);
                            if (pathOrNull != null) {
                                throw getNWayForkFactory().createException(
                                        NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.1"), pathOrNull),
                                        data);
                            }
                            throw getNWayForkFactory().createException(
                                    Messages.getString("ChangeHistoryUpdateUtil.5"), data);
                        }
                        newCurrent = s1;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                            proposedCurrent = s0;
                        } else {
                            merge = s0;
                            // Outside an active conflict the merge state is the earlier proposed
                            // end state, while the reported proposed state keeps the conflict's
                            // old proposed state when one exists.
                            proposedCurrent = (oldProposed == null) ? s0 : oldProposed;
                        }
                    } else if (s1.equals(oldRealProposed)) {
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
                            IItemInfoData data = IItemInfoData.FACTORY
                                    .create(workspace, component, itemHandle, pathOrNull);
                            if (pathOrNull != null) {
                                throw getNWayForkFactory().createException(
                                        NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.2"), pathOrNull),
                                        data);
                            }
                            throw getNWayForkFactory().createException(
                                    Messages.getString("ChangeHistoryUpdateUtil.5"), data);
                        }
                        newCurrent = s0;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                            proposedCurrent = s1;
                        } else {
                            merge = s1;
                            proposedCurrent = (oldProposed == null) ? s1 : oldProposed;
                        }
                    } else {
                        // Neither end state is the current or the previously proposed state.
                        String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
                        // Neither end state matches the current or the earlier proposed state, so
                        // no choice can be made and the N-way exception is thrown, with or without
                        // a path.
                        IItemInfoData data = IItemInfoData.FACTORY
                                .create(workspace, component, itemHandle, pathOrNull);
                        if (pathOrNull != null) {
                            throw getNWayForkFactory().createException(
                                    NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.3"), pathOrNull),
                                    data);
                        }
                        throw getNWayForkFactory().createException(
                                Messages.getString("ChangeHistoryUpdateUtil.5"), data);

                    }

                    // The common ancestor is looked up between the state now selected and the
                    // proposed one.
                    best = itemHistory.commonAncestor(newCurrent, proposedCurrent);

                    // When an approximation is allowed, fall back to the earliest predecessor.
                    if (preflight && best == null && collector != null && collector.isApproximateCommonAncestor()) {
                        // In preflight with an approximating collector, a missing ancestor is
                        // replaced by the earliest predecessor of the proposed state.
                        boolean isAccept = true;
                        if (isAccept) {
                            best = itemHistory.getEarliestPredecessor(proposedCurrent);
                        } else {
                            best = itemHistory.getEarliestPredecessor(newCurrent);
                        }

                    }

                    // Still no ancestor: the earlier conflict's common ancestor is used; with
                    // neither, the default exception is thrown, carrying the path when it is known
                    // and logged with path details otherwise.
                    if (best == null) {
                        best = oldCommon;
                        if (best == null) {
                            String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
                            if (pathOrNull != null) {
                                throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(
                                        NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.4"), pathOrNull),
                                        itemHandle);
                            }
                            TeamRepositoryException tre = IExceptionFactory.DEFAULT_EXCEPTION_FACTORY
                                    .createException(Messages.getString("ChangeHistoryUpdateUtil.6"),
                                            itemHandle);
                            ConfigurationUtils.logUnknownPath(tre, config, itemHandle, rtc);
                            throw tre;
                        }
                    }

                } else {
                    // Zero or more than two end states cannot be handled here, and both branches
                    // throw the N-way exception.
                    String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
                    IItemInfoData data = IItemInfoData.FACTORY
                            .create(workspace, component, itemHandle, pathOrNull);
                    if (pathOrNull != null) {
                        throw getNWayForkFactory().createException(
                                NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.0"), pathOrNull),
                                data);
                    }
                    throw getNWayForkFactory().createException(
                            Messages.getString("ChangeHistoryUpdateUtil.5"), data);
                }
                // Conflicted items get five report fields: selected, originally selected,
                // proposed, common ancestor and merge state.
                UUID selected = newCurrent.getStateUUID();
                UUID proposed = proposedCurrent.getStateUUID();

                itemUpdateReportPieces.setNewCurrent(itemId, selected);
                itemUpdateReportPieces.setOriginalSelected(itemId, originalSelected.getStateUUID());
                itemUpdateReportPieces.setProposedCurrent(itemId, proposed);
                itemUpdateReportPieces.setCommonAncestor(itemId, best.getStateUUID());
                itemUpdateReportPieces.setMergeState(itemId, merge.getStateUUID());
            }
            // The configuration is touched only when the selection moved; for a null new state,
            // null parent and name are passed without a property lookup, and both selection tables
            // go to ScmServiceInternal.updateConfiguration.
            if (!newCurrent.equals(oldCurrent)) {
                UUID newStateId = newCurrent.getStateUUID();
                ScmServiceInternal
                        .updateConfiguration(modifiedStateSelections, itemHandle, newStateId,
                                (newStateId == null ? null : stateProperties.getParent(newStateId)),
                                (newStateId == null ? null : stateProperties.getName(newStateId)),
                                currentStateSelections);
            }

        }
        // Conflict flags are applied once, after the loop, to every item gathered in this call.
        itemUpdateReportPieces.markAsActiveConflicted(activeConflicts);
        itemUpdateReportPieces.markAsIncidentalConflicted(incidentalConflicts);
    }

    /**
     * Use this for all the initial information.
     * 
     * @param itemHistories
     * @param itemReportPieces
     * @param currentStateSelections
     * @param existingConflicts
     * @return
     */
    public static EndStateMapping createEndStateMap(ItemHistoryMap itemHistories, ItemReportStore itemReportPieces,
                                                    SelectionTable currentStateSelections,
                                                    Map<UUID, Conflict> existingConflicts) {
        // For each selected item the result lists its possible end states: the report's selected
        // state when the item was updated, otherwise the conflict's selected state plus the
        // proposed state if incidental, otherwise the current state.
        EndStateMapping result = new EndStateMapping();
        for (Map.Entry<UUID, StateSelection> e : currentStateSelections.entrySet()) {
            UUID itemId = e.getKey();

            // A set collapses equal states, so an incidental conflict whose selected and proposed
            // states match yields one end state.
            Set<UUID> endStates = new HashSet<UUID>(2);
            Conflict c = existingConflicts.get(itemId);
            VItemHistory h = itemHistories.get(itemId);
            if (itemReportPieces.containsKey(itemId)) {
                endStates.add(itemReportPieces.getSelectedCurrent(itemId));
            } else if (c != null) {
                endStates.add(c.getSelectedContributorStateId());
                if (c.isIncidental()) {
                    endStates.add(ConflictUtils.getProposedStateForIncidental(c));
                }
            } else {
                endStates.add(e.getValue().getState());
            }
            // An item is marked merged only when it has a conflict, an update report entry and an
            // unambiguous history.
            if (h != null && c != null && itemReportPieces.containsKey(itemId) && !h.isAmbiguous()) {
                result.setMerged(itemId);
            }
            result.put(itemId, endStates);
        }
        // Now we have to figure out incidentals without corresponding changes
        for (Conflict c : existingConflicts.values()) {
            UUID itemId = c.getVersionable().getItemId();
            // Incidental conflicts on items without a current selection still get both their
            // states, so the result covers them too.
            if (c.isIncidental() && !result.containsKey(itemId)) {
                Set<UUID> endStates = new HashSet<UUID>(2);
                endStates.add(c.getSelectedContributorStateId());
                endStates.add(ConflictUtils.getProposedStateForIncidental(c));
                result.put(itemId, endStates);
            }
        }
        return result;
    }

    /**
     * @param baseline
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static String getHistoryGraphNodeHash(IBaselineHandle baseline, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Fetches the latest copy of the baseline and returns the node hash stored on it.
        final Baseline b = rtc.fetchLatest(baseline);
        return b.getHistoryGraphNode();
    }

    /**
     * Compare the change histories of the two graph nodes.
     * 
     * @param localGraphNode
     * @param remoteGrahNode
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static ChangeHistoryComparisonResult compareGraphNodes(String localGraphNode, String remoteGrahNode,
                                                                  ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Both nodes are read as local data with a null second argument, and the comparison runs
        // with no flags set.
        return findUniqueEntriesInChangeHistories(new LocalComponentData(localGraphNode, null, rtc),
                new LocalComponentData(remoteGrahNode, null, rtc), 0);
    }

    /**
     * Compare the two change histories and return the result of the comparison.
     * 
     * @param localHistory
     * @param remoteHistory
     * @param flags
     * @return
     * @throws TeamRepositoryException
     */
    public static ChangeHistoryComparisonResult findUniqueEntriesInChangeHistories(IChangeHistoryData localHistory,
                                                                                   IChangeHistoryData remoteHistory,
                                                                                   int flags)
            throws TeamRepositoryException {
        // populate must run before the result is read; compareWorkspaces repeats the same step per
        // component.
        ChangeHistoryComparisonResult result = new ChangeHistoryComparisonResult();
        result.populate(localHistory, remoteHistory, flags);
        return result;
    }

    /**
     * Map the set of HGN's into a set of baselines identifiers. The first baseline identifier is the later one.
     * 
     * @param graphNodeIds
     *            A list of history graph node identifiers
     * @return the map which associates each graph node to its corresponding baselines.
     * @throws TeamRepositoryException
     *             caused by a database error.
     */
    public static Map<String, List<BaselineHandle>> findBaselinesOfGraphNodes(List<String> graphNodeIds,
                                                                              ScmTransactionContext rtc)
            throws TeamRepositoryException {
        return findBaselinesOfGraphNodes(graphNodeIds, null, rtc);
    }

    /**
     * When baselineTable is not null it is filled as a reverse map from baseline id to node hash;
     * the public overload passes null.
     */
    protected static Map<String, List<BaselineHandle>> findBaselinesOfGraphNodes(List<String> graphNodeIds,
                                                                                 Map<UUID, String> baselineTable,
                                                                                 ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Nodes without any baseline get no key at all, not an empty list.
        Map<String, List<BaselineHandle>> result = new HashMap<String, List<BaselineHandle>>();
        IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) rtc.getMediator();

        // Ids are bound in blocks of the provider's block size; with a block size of 100, 250 ids
        // take three queries covering 0 to 99, 100 to 199 and 200 to 249.
        int blockSize = mediator.getProvider().getBlockSize();

        BaseBaselineQueryModel.BaselineQueryModel b = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
        IServerQueryService querySvc = rtc.service(IServerQueryService.class);
        for (int i = 0; i < graphNodeIds.size(); i += blockSize) {
            IDataQuery q = IDataQuery.FACTORY.newInstance(b);
            // subList is a view of the input, and Math.min keeps the last block inside the list.
            List<String> block = graphNodeIds.subList(i, Math.min(graphNodeIds.size(), i + blockSize));
            // Bind up the parameter array
            IString[] stringInputArgs = new IString[block.size()];
            // One string parameter per id in the block; the IN filter receives the ids in the
            // order they are copied into parms below.
            for (int j = 0; j < stringInputArgs.length; j++) {
                stringInputArgs[j] = q.newStringArg();
            }
            q.select(b.itemId(), b.historyGraphNode());
            q.filter(b.historyGraphNode()._in(stringInputArgs));
            // Rows come newest first within a query, so each node's list starts with its most
            // recently created baseline as long as the id appears in only one block.
            q.orderByDsc(b.creationDate());
            Object[] parms = new Object[block.size()];
            int j = 0;
            for (String gnid : block) {
                parms[j++] = gnid;
            }
            // The page is closed in finally even when reading a row fails.
            IDataQueryResult page = querySvc.queryData(q, parms);
            try {
                while (page.hasNext()) {
                    IDataRow row = page.nextDataRow();
                    UUID baselineId = row.getUUID(0);
                    String gnId = row.getString(1);
                    BaselineHandle bh = (BaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineId, null);
                    List<BaselineHandle> baselines = result.get(gnId);
                    if (baselines == null) {
                        baselines = new ArrayList<BaselineHandle>();
                        result.put(gnId, baselines);
                    }
                    baselines.add(bh);
                    if (baselineTable != null) {
                        baselineTable.put(baselineId, gnId);
                    }
                }
            } finally {
                page.close();
            }
        }
        return result;
    }

    // fetch the baseline associated with the given graph node id.
    public static List<BaselineHandle> findBaselinesOfGraphNode(String graphNodeId, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Single-node variant: an item query with one equality parameter, newest baseline first.
        BaseBaselineQueryModel.BaselineQueryModel b = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(b);

        q.filter(b.historyGraphNode()._eq(q.newStringArg()));
        q.orderByDsc(b.creationDate());
        List<BaselineHandle> itemHandles = QueryUtils.queryItemHandles(rtc, q, new Object[] { graphNodeId });
        // A null or empty result becomes the shared immutable empty list.
        if (itemHandles == null || itemHandles.size() == 0) { return NO_BASELINES; }
        return itemHandles;
    }

    /**
     * <u>Synopsis</u><br>
     * This will get the history graph node described by the HistoryProvider.
     * 
     * @param provider
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static HistoryGraphNode getGraphNode(ServiceHistoryProvider provider, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Resolves the provider to a hash first, with its read access checks, and then fetches the
        // node by that hash.
        return rtc.fetchHistoryGraphNode(getGraphNodeId(provider, rtc));
    }

    public static HistoryGraphNode getGraphNode(ServiceConfigurationProvider provider, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        return rtc.fetchHistoryGraphNode(getGraphNodeId(provider, rtc));
    }

    /**
     * Resolution order: change history node id, then baseline, then explicit node hash, then the
     * workspace and component pair; the first present source decides, and every path checks read
     * access before returning.
     */
    public static String getGraphNodeId(ServiceHistoryProvider provider, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Requires the concrete HistoryProvider; any other implementation fails this cast with
        // ClassCastException.
        HistoryProvider historyProvider = (HistoryProvider) provider;
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // For a node given by id or by hash, read access is checked on the node's change set,
        // fetched from the repository.
        if (historyProvider.getChangeHistory() != null) {
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(historyProvider.getChangeHistory().getItemId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        } else if (historyProvider.getBaseline() != null) {
            // The validator returns the baseline it checked, and the node hash stored on it is the
            // answer.
            Baseline b = validator.checkReadAccess(historyProvider.getBaseline());
            return b.getHistoryGraphNode();
        }

        if (historyProvider.getGraphNodeId() != null) {
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNode(historyProvider.getGraphNodeId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        }

        WorkspaceComponentPair workspaceComponentPair = historyProvider.getWorkspaceComponentPair();
        // Note : This should never happen
        if (workspaceComponentPair == null) {
            // A provider with none of the four sources set is rejected with an
            // IllegalStateException that is logged before it is thrown.
            IllegalStateException ise = new IllegalStateException(
                    "Should not be reachable : invalid historyProvider"); //$NON-NLS-1$
            rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        IWorkspaceHandle ws = workspaceComponentPair.getWorkspace();
        IComponentHandle comp = workspaceComponentPair.getComponent();

        // Read access to the workspace and component is checked before the component entry is
        // looked up.
        validator.checkReadAccess(ws, comp);

        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, rtc);
        if (entry == null) {
            WorkspaceUtils.retrieve(ws, rtc);
            ComponentUtils.throwNotInWorkspaceException(comp, rtc);
        }
        // Registers the entry with the context as a time dependency before its node hash is
        // returned.
        rtc.addChangeHistoryTimeDependency(entry);

        return entry.getHistoryGraphNode();

    }

    /**
     * <u>Synopsis</u><br>
     * This will get the history graph node id described by the ConfigurationProvider.
     * 
     * @param provider
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static String getGraphNodeId(ServiceConfigurationProvider provider, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Same resolution order and checks as the history provider version, applied to a provider
        // that must be the concrete ConfigurationProvider.
        ConfigurationProvider configProvider = (ConfigurationProvider) provider;
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        if (configProvider.getChangeHistory() != null) {
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(configProvider.getChangeHistory().getItemId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        } else if (configProvider.getBaseline() != null) {
            Baseline b = validator.checkReadAccess(configProvider.getBaseline());
            return b.getHistoryGraphNode();
        }

        if (configProvider.getGraphNodeId() != null) {
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNode(configProvider.getGraphNodeId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        }

        WorkspaceComponentPair workspaceComponentPair = configProvider.getWorkspaceComponentPair();
        // Note : This should never happen
        if (workspaceComponentPair == null) {
            IllegalStateException ise = new IllegalStateException(
                    "Should not be reachable : invalid historyProvider"); //$NON-NLS-1$
            rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        IWorkspaceHandle ws = workspaceComponentPair.getWorkspace();
        IComponentHandle comp = workspaceComponentPair.getComponent();

        validator.checkReadAccess(ws, comp);

        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, rtc);
        if (entry == null) {
            WorkspaceUtils.retrieve(ws, rtc);
            ComponentUtils.throwNotInWorkspaceException(comp, rtc);
        }
        rtc.addChangeHistoryTimeDependency(entry);

        return entry.getHistoryGraphNode();

    }

    /**
     * @param componentHGN
     * @param changeSets
     * @param rtc
     * @return the handles of the given change sets which are found in the history
     * @throws TeamRepositoryException
     */

    public static Collection<? extends IChangeSetHandle> changeSetsInHistory(String componentHGN,
                                                                             Set<IChangeSet> changeSets,
                                                                             ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // An empty input returns an immutable empty list without opening an iterator.
        if (changeSets.isEmpty()) {
            // Nothing to do
            return Collections.emptyList();
        }

        // Ids form a set, so a change set passed twice is searched for once.
        Set<UUID> ids = new HashSet<UUID>((int) (changeSets.size() / .75));
        for (IChangeSetHandle cs : changeSets) {
            ids.add(cs.getItemId());
        }

        List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();
        // Walks history starting at the given node, so the result follows walk order rather than
        // input order.
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(componentHGN);
        try {
            // 2048 is the desiredMax hint for each step of the walk.
            while (iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);

                // remove both tests and consumes the id, so each change set is reported once, and
                // the walk stops as soon as every id is found instead of reading the whole
                // history.
                if (ids.remove(node.getChangeSetId())) {
                    returnCsHandles.add(node.getChangeSetHandle());
                    if (ids.isEmpty()) {
                        break;
                    }
                }
            }
        } finally {
            iterator.close();
        }

        // Change sets not found in the history are simply absent from the result.
        return returnCsHandles;
    }

    /**
     * @param nodeHash
     * @param changeSets
     * @param rtc
     * @return the handles of the given change sets which are found in the history
     * @throws TeamRepositoryException
     */
    public static List<IChangeSetHandle> changeSetsInHistory(String nodeHash,
                                                             Collection<? extends IChangeSetHandle> changeSets,
                                                             ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Same walk as the overload taking Set<IChangeSet>, accepting any collection of change set
        // handles.
        if (changeSets.isEmpty()) {
            // Nothing to do
            return Collections.emptyList();
        }

        Set<UUID> ids = new HashSet<UUID>((int) (changeSets.size() / .75));
        for (IChangeSetHandle cs : changeSets) {
            ids.add(cs.getItemId());
        }

        List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(nodeHash);
        try {
            while (iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);

                if (ids.remove(node.getChangeSetId())) {
                    returnCsHandles.add(node.getChangeSetHandle());
                    if (ids.isEmpty()) {
                        break;
                    }
                }
            }
        } finally {
            iterator.close();
        }

        return returnCsHandles;
    }

    /**
     * True for lengths 1 to 42 only; an empty string and one of 43 or more characters both give
     * false, and a null string throws.
     */
    public static boolean checkNonEmptyAndNonFullHash(String historyGraphNodeHashIdentifier) {
        int length = historyGraphNodeHashIdentifier.length();
        if (length < 43 && length > 0) return true;

        return false;
    }

    /**
     * False for a null node; otherwise true when the hash is shorter than 43 characters, which
     * includes an empty hash.
     */
    public static boolean checkNonNullAndNonFullHash(HistoryGraphNode node) {
        if (node != null && checkNonFullHash(node.getHashIdentifier())) return true;

        return false;
    }

    /**
     * Length below 43 only; unlike checkNonEmptyAndNonFullHash, an empty hash passes.
     */
    public static boolean checkNonFullHash(String hash) {
        if (hash.length() < 43)
            return true;
        else
            return false;
    }

    /**
     * True for exactly 43 characters; a null hash throws.
     */
    public static boolean checkFullHash(String hash) {
        if (hash.length() == 43)
            return true;
        else
            return false;
    }

    /**
     * Rejects two nodes sharing a hash with IllegalArgumentException, so a returned set always has
     * one entry per node.
     */
    public static Set<String> getHashes(Collection<HistoryGraphNode> nodes) {
        Set<String> hashes = new HashSet<String>(nodes.size());
        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            HistoryGraphNode hgn = (HistoryGraphNode) iterator.next();
            boolean add = hashes.add(hgn.getHashIdentifier());
            if (!add) {
                throw new IllegalArgumentException();
            }
        }
        return hashes;
    }

    /**
     * Null or any length other than 23 gives false; the characters themselves are not inspected.
     */
    public static boolean checkComponentIdHash(String hash) {
        if (hash == null || hash.length() != 23)
            return false;
        else
            return true;
    }

    /**
     * Builds a sync report over the components of both sides and, when asked, a merged update
     * report, returning both with every N-way conflict found; flags go unchanged to each
     * comparison, and bits 0x20 and 8 are also read here.
     */
    public static AcceptCombinedUpdateReport compareWorkspaces(IWorkspaceData localData, IWorkspaceData remoteData,
                                                               RemoteRepoDescriptor remoteRepoDescriptor, int flags,
                                                               boolean includeUpdateReport, ScmTransactionContext rtc,
                                                               IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // With bit 0x20 clear, unresolvable items throw during the item report; with it set they
        // are collected as N-way conflicts instead.
        boolean throwNWay = (flags & 0x20) == 0;

        // The sync report carries the flags and, for a remote repository, its URI and root.
        ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
        List<IItemNWayConflictReport> nWayConflicts = new ArrayList<IItemNWayConflictReport>();
        report.setCompareFlags(flags);
        if (remoteRepoDescriptor != null) {
            report.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteRepoDescriptor.getRepoURI(),
                    remoteRepoDescriptor.getRepoRoot()));
        }

        // Local workspace component entries are fetched once and shared by both sides' component
        // info updates.
        Collection<WorkspaceUtils.WorkspaceComponentEntries> componentEntries = SyncReportUtils
                .fetchLocalWorkspaceComponentEntries(localData, remoteData, rtc);
        localData.updateWorkspaceComponentInfo(report, componentEntries);
        // A distributed remote side is told the local component ids before it updates its info,
        // and must then be a RemoteWorkspaceData.
        if (remoteData.isDistributed()) {
            ((RemoteWorkspaceData) remoteData).setLocalComponents(localData.getComponentIds());
        }
        remoteData.updateWorkspaceComponentInfo(report, componentEntries);

        List<UpdateReport> reports = new ArrayList<UpdateReport>();
        TeamRepositoryException updateReportFailure = null;
        Set<UUID> localComponents = localData.getComponentIds();
        // Every remote component gets a remote time dependency, even one missing locally, but only
        // components present on both sides are compared.
        for (UUID componentId : remoteData.getComponentIds()) {
            remoteData.addChangeHistoryTimeDependency(componentId);
            if (!localComponents.contains(componentId)) {
                continue;
            }
            // add a time dependency
            localData.addChangeHistoryTimeDependency(componentId);

            IComponentData localComponentData = localData.getChangeHistoryDescriptor(componentId);
            IComponentData remoteComponentData = remoteData.getChangeHistoryDescriptor(componentId);
            // For each shared component the comparison is populated and then written into the
            // shared sync report under a fresh component handle.
            ChangeHistoryComparisonResult result = new ChangeHistoryComparisonResult();
            result.populate(localComponentData, remoteComponentData, flags);
            result.updateReport(report, (ComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null),
                    localComponentData, remoteComponentData, flags);

            // Once one component's update report fails, later components skip their update reports
            // but still add to the sync report.
            if (includeUpdateReport && updateReportFailure == null) {
                try {
                    // The local side must be LocalComponentData here, since its entry supplies the
                    // unchanged-state summaries and the existing conflicts.
                    ComponentEntry entry = ((LocalComponentData) localComponentData).getEntry();
                    UpdateReport componentUpdateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();

                    ScmServiceInternal.internalSetUnchangedConfigurationStateSummaries(entry, componentUpdateReport);
                    // With flag 8 set, item details are only computed when both sides have change sets
                    if ((flags & 8) == 0
                            || (!result.getOutgoingChangeSets().isEmpty() && !result.getIncomingChangeSets().isEmpty())) {
                        // The entry's existing conflicts feed the item analysis below.
                        Map<UUID, Conflict> conflictMap = ConflictUtils.createConflictMap(entry);

                        // Histories, state properties and item handles are pooled from both sides:
                        // the local side with its outgoing change sets and the remote side with
                        // its incoming ones.
                        ItemHistoryMap itemHistories = new ItemHistoryMap();
                        IVersionablePropertyCache stateMap = new NameParentInfoCache();
                        Map<UUID, IVersionableHandle> allItems = new HashMap<UUID, IVersionableHandle>();

                        localComponentData.populateItemHistory(result.getOutgoingChangeSets(), itemHistories, stateMap,
                                allItems);
                        remoteComponentData.populateItemHistory(result.getIncomingChangeSets(), itemHistories, stateMap,
                                allItems);

                        Component component = rtc.fetchLatest((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(
                                componentId, null));

                        ItemReportStore itemReportStore = new ItemReportStore(component, allItems);

                        // Computes per-item states and conflicts into itemReportStore, throwing on
                        // N-way situations only when throwNWay is set.
                        populateItemReport(localData.getWorkspaceHandle(), component, localComponentData,
                                remoteComponentData, result, itemHistories, stateMap, itemReportStore, allItems,
                                conflictMap, throwNWay, rtc, monitor);

                        itemReportStore.addToUpdateReport(componentUpdateReport);
                        itemReportStore.addToNWayConflicts(entry.getComponent(), nWayConflicts);
                    }

                    // A component's update report is kept even when flag 8 skipped the item
                    // details.
                    reports.add(componentUpdateReport);
                } catch (ScmAtomicityException e) {
                    // Atomicity failures end the comparison at once, while other repository
                    // failures are held so the sync report can be completed.
                    throw e;
                } catch (TeamRepositoryException e) {
                    updateReportFailure = e;
                }
            }
        }
        // A held failure is rethrown wrapped, carrying the finished sync report as data, and no
        // update report is returned.
        if (updateReportFailure != null) {
            CompareWorkspacesException ce = new CompareWorkspacesException(updateReportFailure);
            ce.setData(report);
            throw ce;
        }

        // Per-component reports are merged, and the before and after states are both set to the
        // same local workspace time.
        UpdateReport updateReport = UpdateReportUtil.mergeUpdates(reports);
        updateReport.setStateBefore(localData.getWorkspaceTime());
        updateReport.setStateAfter(localData.getWorkspaceTime());

        if (remoteRepoDescriptor != null) {
            updateReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteRepoDescriptor.getRepoURI(),
                    remoteRepoDescriptor.getRepoRoot()));
        }
        // The combined report bundles the sync report, the merged update report and the N-way
        // conflicts gathered across components.
        AcceptCombinedUpdateReport completeReport = ScmDtoFactory.eINSTANCE.createAcceptCombinedUpdateReport();
        completeReport.setSyncReport(report);
        completeReport.setUpdateReport(updateReport);
        completeReport.getItemNWayConflictReports().addAll(nWayConflicts);

        return completeReport;
    }

    /**
     * Report-only counterpart of processItemByItem for incoming change sets: it computes the same
     * per-item states and conflicts but updates no configuration, and with throwNWay false it
     * records unresolvable items as N-way conflicts instead of throwing.
     */
    private static void populateItemReport(IWorkspaceHandle ws, Component component, IComponentData localComponentData,
                                           IComponentData remoteComponentData, ChangeHistoryComparisonResult result,
                                           ItemHistoryMap itemHistories, IVersionablePropertyCache stateProperties,
                                           ItemReportStore itemUpdateReportPieces,
                                           Map<UUID, IVersionableHandle> allItems,
                                           Map<UUID, Conflict> currentConflicts, boolean throwNWay,
                                           ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Now to fill in the update report.
        Set<UUID> affectedItemIds = remoteComponentData.getAffectedItemIds(result.getIncomingChangeSets());

        // Only items changed by incoming change sets are analysed.
        Set<UUID> trulyConflicted = itemHistories.scanForAmbiguities(affectedItemIds);

        Map<UUID, Change> activeChangesBeforeOp = localComponentData.getActiveChanges();

        // The parent of every known state is added as a folder handle, so the current selections
        // read below also cover the folders the items sit in.
        Map<UUID, IVersionableHandle> parentHandles = new HashMap<UUID, IVersionableHandle>(stateProperties.size());
        for (UUID stateId : stateProperties.stateIds()) {
            UUID parentId = stateProperties.getParent(stateId);
            if (parentId != null && !parentHandles.containsKey(parentId))
                parentHandles.put(parentId, (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(parentId, null));
        }
        // Reads the local current selections for all items and their parent folders in one call.
        ISelectionTable currentStateSelections = localComponentData.getCurrentStateSelections(allItems.values(),
                parentHandles.values());
        Set<UUID> mayUpdateSelectionIds = new HashSet<UUID>(affectedItemIds);
        Set<UUID> mayNotUpdateSelectionIds = new HashSet<UUID>();

        ConflictGroupAnalysisOperation helper = new ConflictGroupAnalysisOperation(mayUpdateSelectionIds,
                mayNotUpdateSelectionIds, stateProperties, itemHistories.createEndStateMap(currentStateSelections,
                        currentConflicts, activeChangesBeforeOp, rtc.getLog()), currentStateSelections, component,
                rtc.getLog());
        // Unlike processItemByItem, the progress monitor is passed on to the analysis.
        helper.run(monitor);
        Set<UUID> activeConflicts = new HashSet<UUID>();
        Set<UUID> conflictedItemIds = new HashSet<UUID>();
        // Conflicted items start from an empty set here, not from a caller's set, and hold the
        // ambiguous and held-back items.
        conflictedItemIds.addAll(trulyConflicted);
        conflictedItemIds.addAll(mayNotUpdateSelectionIds);

        itemUpdateReportPieces.markAsConflicted(conflictedItemIds);
        Set<UUID> unconflictedItemIdsInGroup = new HashSet<UUID>();
        unconflictedItemIdsInGroup.addAll(affectedItemIds); // currently this is just all changes
        unconflictedItemIdsInGroup.removeAll(conflictedItemIds);

        Set<UUID> incidentalConflicts = new HashSet<UUID>();
        for (Iterator<UUID> it2 = affectedItemIds.iterator(); it2.hasNext();) {
            UUID itemId = it2.next();
            VItemHistory itemHistory = itemHistories.get(itemId);

            UUID stateId = currentStateSelections.getState(itemId);

            IVState oldCurrent = new UUState(stateId);
            itemUpdateReportPieces.setOldCurrent(itemId, oldCurrent.getStateUUID());

            if (unconflictedItemIdsInGroup.contains(itemId)) {
                IVState newCurrent = itemHistory.endState(); // Must be equal to end state
                UUID newStateId = newCurrent.getStateUUID();
                itemUpdateReportPieces.setNewCurrent(itemId, newStateId);
                itemUpdateReportPieces.setCommonAncestor(itemId, oldCurrent.getStateUUID());
                itemUpdateReportPieces.setProposedCurrent(itemId, newStateId);
                itemUpdateReportPieces.setMergeState(itemId, newStateId);
            } else {
                // Any changes we make are considered an update conflict!
                if (!trulyConflicted.contains(itemId)) {
                    incidentalConflicts.add(itemId);
                }
                // Same decision table as processItemByItem, except that each throw site marks the
                // item unresolvable when throwNWay is false.
                IVState newCurrent = oldCurrent;
                IVState best = null;
                IVState proposedCurrent; // This will represent the currently selected contributing state
                IVState merge;
                // Set when an item cannot be resolved without throwing; such an item gets only an
                // N-way conflict entry and none of the state fields.
                boolean unresolvable = false;
                IVState oldProposed;
                IVState oldRealProposed;
                IVState originalSelected;
                IVState oldCommon;

                Conflict c = currentConflicts.get(itemId);
                if (c != null) {
                    oldProposed = new UUState(c.getProposedContributorStateId());
                    UUID oldRealProposedId = ConflictUtils.getProposedState(c, activeChangesBeforeOp.get(itemId),
                            rtc.getLog());
                    oldRealProposed = new UUState(oldRealProposedId);
                    originalSelected = new UUState(c.getOriginalSelectedContributorStateId());
                    oldCommon = new UUState(c.getCommonAncestorStateId());
                } else {
                    oldProposed = null;
                    oldRealProposed = null;
                    originalSelected = newCurrent;
                    oldCommon = null;
                }
                IVChange active = itemHistory.getActiveChange();
                List<IVState> possibleStates = itemHistory.endStates();

                if (possibleStates.size() == 1) {
                    proposedCurrent = itemHistory.endState();
                    best = itemHistory.commonAncestor(newCurrent, proposedCurrent);
                    if (best == null) {
                        best = oldCurrent; // very conservative choice.
                    }
                    if (active != null && !active.afterState().equals(newCurrent)) {
                        activeConflicts.add(itemId);
                        merge = newCurrent;
                    } else {
                        merge = proposedCurrent;
                    }
                } else if (possibleStates.size() == 2) {
                    // There are two contibuting/proposed states.
                    IVState s0 = possibleStates.get(0);
                    IVState s1 = possibleStates.get(1);
                    if (s0.equals(oldCurrent)) {
                        proposedCurrent = s1;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                    } else if (s1.equals(oldCurrent)) {
                        proposedCurrent = s0;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                    } else if (s0.equals(oldRealProposed)) {
                        // Held back with throwNWay false: the item is marked unresolvable, yet the
                        // assignments after this block still run and an active conflict can still
                        // be recorded for it; its states are not written because unresolvable
                        // items skip the report fields.
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            // The thrown data carries no path, and the message names the item by
                            // its id string through itemNameTag.
                            if (throwNWay) {
                                IItemInfoData data = IItemInfoData.FACTORY
                                        .create(ws, component, allItems.get(itemId), null);
                                throw getNWayForkFactory().createException(
                                        NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.1"),
                                                itemNameTag(itemId, rtc)),
                                        data);
                            } else {
                                unresolvable = true;
                            }
                            proposedCurrent = null;
                            merge = null;
                        }
                        newCurrent = s1;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                            proposedCurrent = s0;
                        } else {
                            merge = s0;
                            proposedCurrent = (oldProposed == null) ? s0 : oldProposed;
                        }
                    } else if (s1.equals(oldRealProposed)) {
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            if (throwNWay) {
                                IItemInfoData data = IItemInfoData.FACTORY
                                        .create(ws, component, allItems.get(itemId), null);
                                throw getNWayForkFactory().createException(
                                        NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.2"),
                                                itemNameTag(itemId, rtc)),
                                        data);
                            } else {
                                unresolvable = true;
                            }
                            proposedCurrent = null;
                            merge = null;
                        }
                        newCurrent = s0;
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            // The best previous choice is our active version.
                            merge = newCurrent;
                            proposedCurrent = s1;
                        } else {
                            merge = s1;
                            proposedCurrent = (oldProposed == null) ? s1 : oldProposed;
                        }
                    } else {
                        // Neither end state is the current or the previously proposed state.
                        if (throwNWay) {
                            // Neither end state matches the current or the earlier proposed state,
                            // so the item throws or is marked unresolvable.
                            IItemInfoData data = IItemInfoData.FACTORY
                                    .create(ws, component, allItems.get(itemId), null);
                            throw getNWayForkFactory().createException(
                                    NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.3"),
                                            itemNameTag(itemId, rtc)),
                                    data);
                        } else {
                            unresolvable = true;
                        }
                        proposedCurrent = null;
                        merge = null;
                    }

                    // The ancestor lookup is skipped for unresolvable items, whose proposed state
                    // is null.
                    if (!unresolvable) {
                        best = itemHistory.commonAncestor(newCurrent, proposedCurrent);
                        if (best == null) {
                            // Falls back to the earlier conflict's ancestor; with neither, the
                            // item throws the default exception with its id or becomes
                            // unresolvable.
                            best = oldCommon; // we had best have a common ancestor
                            if (best == null) {
                                if (throwNWay) {
                                    throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(
                                            NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.4"),
                                                    itemNameTag(itemId, rtc)),
                                            itemId);
                                } else {
                                    unresolvable = true;
                                }
                                proposedCurrent = null;
                                merge = null;
                            }
                        }
                    }
                } else {
                    // Zero or more than two end states are never resolvable here.
                    if (throwNWay) {
                        IItemInfoData data = IItemInfoData.FACTORY
                                .create(ws, component, allItems.get(itemId), null);
                        throw getNWayForkFactory().createException(
                                NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.0"),
                                        itemNameTag(itemId, rtc)),
                                data);
                    } else {
                        unresolvable = true;
                    }
                    proposedCurrent = null;
                    merge = null;
                }

                // Unresolvable items are listed as N-way conflicts; every other conflicted item
                // gets the five state fields.
                if (unresolvable) {
                    itemUpdateReportPieces.addNWayConflict(itemId);
                } else {
                    UUID selected = newCurrent.getStateUUID();
                    UUID proposed = proposedCurrent.getStateUUID();
                    itemUpdateReportPieces.setNewCurrent(itemId, selected);
                    itemUpdateReportPieces.setOriginalSelected(itemId, originalSelected.getStateUUID());
                    itemUpdateReportPieces.setProposedCurrent(itemId, proposed);
                    itemUpdateReportPieces.setCommonAncestor(itemId, best.getStateUUID());
                    itemUpdateReportPieces.setMergeState(itemId, merge.getStateUUID());
                }
            }
        }
        // No configuration is updated by this method; its results live in the report store.
        itemUpdateReportPieces.markAsActiveConflicted(activeConflicts);
        itemUpdateReportPieces.markAsIncidentalConflicted(incidentalConflicts);
    }

    /**
     * Returns the item's UUID string for use in exception messages.
     */
    private static String itemNameTag(UUID itemId, ScmTransactionContext rtc) {
        return itemId.getUuidValue();
    }

    /**
     * Walks one history and reports which of the wanted change sets it contains, recording nodes
     * in the shared cache so a walk that reaches a recorded node can stop and build on that
     * record.
     */
    public static Set<UUID> findHGNsForIterator(Merger.ScmIteratorProvider<HistoryGraphNode> iteratorProvider,
                                                Set<UUID> changeSetsToCareAbout, HistoryGraphNodeCache cache)
            throws TeamRepositoryException {
        // found grows and notFound shrinks as wanted change sets are met, and the walk ends once
        // notFound is empty.
        Set<UUID> found = new HashSet<UUID>();
        Set<UUID> notFound = new HashSet<UUID>(changeSetsToCareAbout);
        // Hash of the last node this walk recorded in the cache, passed as the predecessor of each
        // new record so the records form a chain.
        String lastReport = null;
        Merger.ScmIterator<HistoryGraphNode> iterator = iteratorProvider.getScmIterator();
        try {
            while (iterator.hasNext(HistoryGraphUtil.PAGE_SIZE)) {
                HistoryGraphNode next = iterator.next(HistoryGraphUtil.PAGE_SIZE);
                String hash = next.getHashIdentifier();

                // Meeting a node already recorded ends this walk, and the answer comes from
                // computeChain over this walk's last record and that node's status.
                HistoryGraphNodeCache.QueryResult status = cache.getStatus(hash);
                if (status != null) {
                    return cache.computeChain(lastReport, status);
                }
                UUID csId = next.getChangeSetId();
                // A wanted change set is recorded with its id, and the walk returns at once when
                // it was the last one missing.
                if (notFound.contains(csId)) {
                    found.add(csId);
                    notFound.remove(csId);
                    cache.reportStatus(hash, csId, lastReport);
                    if (notFound.isEmpty()) {
                        return cache.computeChain(lastReport, cache.getStatus(hash));
                    } else {
                        lastReport = hash;
                    }
                } else if ((next.getRank() % HistoryGraphUtil.MOD_COUNT) == 0) {
                    // Checkpoints every MOD_COUNT ranks give later walks a place to join between
                    // wanted change sets; nodes at ranks 40 and 60 are recorded this way.
                    cache.reportStatus(hash, null, lastReport);
                    lastReport = hash;
                }
            }
        } finally {
            iterator.close();
        }

        // An exhausted walk answers from its last record and that record's predecessor; with no
        // record at all, found is returned, and it is then empty.
        if (lastReport != null) {
            HistoryGraphNodeCache.QueryResult status = cache.getStatus(lastReport);
            return cache.computeChain(status.getPredecessor(), status);
        }

        return found;
    }

    /**
     * Returns the change sets from just after common up to and including branchTip, oldest first.
     */
    public static IChangeSetHandle[] createOrderedChangeSetArray(ScmTransactionContext rtc,
                                                                 HistoryGraphNode common, HistoryGraphNode branchTip)
            throws TeamRepositoryException {
        String commonHash = common.getHashIdentifier();

        // The rank difference is both the list capacity and the desiredMax hint; with common at
        // rank 5 and the tip at 8 it is 3.
        int remaining = (int) (branchTip.getRank() - common.getRank());

        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(remaining);

        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(branchTip.getHashIdentifier());
        try {
            for (; iterator.hasNext(remaining);) {
                HistoryGraphNode hgn = iterator.next(1);
                result.add(hgn.getChangeSetHandle());
                // The walk stops at the node whose ancestor is common, so common's own change set
                // is left out and tip nodes 8, 7 and 6 are collected; if no ancestor hash matches,
                // the walk goes on until the iterator runs out.
                if (hgn.getAncestorHash().equals(commonHash)) {
                    break;
                }
            }
        } finally {
            iterator.close();
        }
        // The walk ran newest first, so reversing gives 6, 7, 8.
        Collections.reverse(result);
        return result.toArray(new IChangeSetHandle[result.size()]);
    }

    /**
     * Orders by last updated date, earliest first; a change set without a date cannot be compared.
     */
    private static final Comparator<ChangeSet> LAST_UPDATED_DATE_COMPARATOR = new Comparator<ChangeSet>() {
        public int compare(ChangeSet arg0, ChangeSet arg1) {
            Timestamp d0 = (arg0.getLastUpdatedDate());
            Timestamp d1 = (arg1.getLastUpdatedDate());
            return d0.compareTo(d1);
        }
    };

    /**
     * Random id made when the class loads, used in reorderByWeightedGraph as the vertex standing
     * for the current configuration, with weight-1 edges to change sets that start from a selected
     * state.
     */
    public static final UUID CONFIGURATION_SHILL = UUID.generate();

    /**
     * Random id for the vertex standing for all active change sets in reorderByWeightedGraph; each
     * of its edges gains 1000 per shared item.
     */
    public static final UUID ACTIVE_SHILL_ID = UUID.generate();

    /**
     * Orders nodes by rank and, at equal rank, by hash, so nodes of the same rank with different
     * hashes are all kept by a TreeSet.
     */
    public static final class HistoryGraphNodeRankComparator implements Comparator<HistoryGraphNode> {
        private int order = 1;

        /**
         * true reverses both comparisons, giving the highest rank first, which is how reorderByHGN
         * uses it.
         */
        public HistoryGraphNodeRankComparator(boolean b) {
            if (b) {
                order = -1;
            }
        }

        public int compare(HistoryGraphNode left, HistoryGraphNode right) {
            long leftRank = left.getRank();
            long rightRank = right.getRank();
            if (leftRank == rightRank) {
                if (left.equals(right)) {
                    return 0;
                }
                // Ties are broken by hash, and with order -1 the larger hash sorts first.
                return left.getHashIdentifier().compareTo(right.getHashIdentifier()) * order;
            }
            // Example with order -1: ranks 3 and 7 give compare(3, 7) = 1, so the node at rank 7
            // comes first.
            if (leftRank < rightRank) {
                return -1 * order;
            } else {
                return 1 * order;
            }
        }
    }

}
