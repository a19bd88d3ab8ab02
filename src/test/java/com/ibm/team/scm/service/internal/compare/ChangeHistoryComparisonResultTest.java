/*
 * Feeds ChangeHistoryComparisonResult two in-memory histories and checks what populate and
 * updateReport derive from them. History implements IChangeHistoryData over fixed lists: node
 * hashes newest first, change sets, baselines and a copies map; methods the comparison does not
 * need here return null or constants. fetchDistinctGraphNodes records the ids it receives in eras,
 * so the test can see which nodes each side was told are its own. Both histories share node "c",
 * change set shared and baseline common, and each adds its own nodes, change set, baseline and
 * copy of original.
 */
package com.ibm.team.scm.service.internal.compare;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto2.ComponentEquivalentsEntry;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.Merger;

/**
 * Comparing two change histories: the common graph node, the change sets and baselines that only
 * one side has, and change sets that are copies of one original on both sides.
 */
public class ChangeHistoryComparisonResultTest {

    /** A change history given as graph node hashes (newest first), change sets, baselines and copies. */
    private static class History implements IChangeHistoryData {
        /**
         * Graph node hashes, newest first; getGraphNodeIterator walks them in this order.
         */
        final List<String> nodes;
        final List<ChangeSetHandle> sets;
        final List<BaselineWrapper> baselines;
        /**
         * Id of an original change set to the ids of its copies in this history; fetchCopies
         * returns it whole, whatever list it is asked for.
         */
        final Map<UUID, Set<UUID>> copies;
        /**
         * Null until fetchDistinctGraphNodes runs, then a copy of the ids passed to it.
         */
        List<String> eras;

        History(List<String> nodes, List<ChangeSetHandle> sets, List<BaselineWrapper> baselines, Map<UUID, Set<UUID>> copies) {
            this.nodes = nodes;
            this.sets = sets;
            this.baselines = baselines;
            this.copies = copies;
        }

        public boolean isLocal() {
            return false;
        }

        public IComponentHandle getComponentHandle() {
            return null;
        }

        public Merger.ScmIterator<String> getGraphNodeIterator() {
            Iterator<String> it = nodes.iterator();
            return new Merger.ScmIterator<String>() {
                // The max argument is ignored; both methods follow the list iterator alone.
                public boolean hasNext(int max) {
                    return it.hasNext();
                }

                public String next(int max) {
                    return it.next();
                }

                public void close() {
                }
            };
        }

        public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNode(String nodeHash) {
            return null;
        }

        /**
         * Only the ids are kept; tracker, direction, flags, the other history and the common hash
         * are ignored.
         */
        public void fetchDistinctGraphNodes(List<String> ids, EraTracker t, int direction, int flags, IChangeHistoryData local, String common) {
            eras = new ArrayList<String>(ids);
        }

        /**
         * Copies this side's change sets and drops any the other side holds: local [shared, out]
         * against remote [shared, in] gives [out].
         */
        public List<ChangeSetHandle> getDistinctChangeSets(IChangeHistoryData other) {
            List<ChangeSetHandle> result = new ArrayList<ChangeSetHandle>(sets);
            result.removeIf(other::containsChangeSet);
            return result;
        }

        public boolean containsChangeSet(IChangeSetHandle changeSet) {
            // Matching is by item id, so separately created handles for one UUID count as the same
            // change set.
            return sets.stream().anyMatch(changeSet::sameItemId);
        }

        public HistoryGraphNode getCommonHistoryGraphNode() {
            return null;
        }

        public List<HistoryGraphNode> getDistinctGraphNodes() {
            return null;
        }

        public void dispose() {
        }

        public ChangeSetsWithCopies fetchCopies(List<ChangeSetHandle> changeSets) throws TeamRepositoryException {
            return new ChangeSetsWithCopies(copies);
        }

        /**
         * Adds every baseline in one call and always answers false.
         */
        public boolean getNextBaselines(Set<BaselineWrapper> result) {
            result.addAll(baselines);
            return false;
        }

        /**
         * Every baseline counts as created by the current user.
         */
        public boolean isBasisCreatedByCurrentUser(IBaselineHandle baseline) {
            return true;
        }
    }

    private static ChangeSetHandle cs(UUID id) {
        // Handles are built from the id alone, with null as the second argument; the tests compare
        // only item ids.
        return (ChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null);
    }

    private static List<UUID> ids(List<? extends IItemHandle> handles) {
        return handles.stream().map(IItemHandle::getItemId).collect(Collectors.toList());
    }

    @Test
    public void findsCommonNodeDistinctChangesBaselinesAndEquivalentCopies() throws Exception {
        // shared is in both histories, out only in local, in only in remote; original is the
        // change set both sides hold a copy of.
        UUID shared = UUID.generate(), out = UUID.generate(), in = UUID.generate(), original = UUID.generate();
        BaselineWrapper common = new BaselineWrapper(UUID.generate(), "c", 1);
        BaselineWrapper localOnly = new BaselineWrapper(UUID.generate(), "l1", 2);
        BaselineWrapper remoteOnly = new BaselineWrapper(UUID.generate(), "r1", 2);
        // Local has l2 and l1 above the common node c, remote only r1; o lies below c on both
        // sides.
        History local = new History(List.of("l2", "l1", "c", "o"), List.of(cs(shared), cs(out)),
                List.of(common, localOnly), Map.of(original, Set.of(out)));
        History remote = new History(List.of("r1", "c", "o"), List.of(cs(shared), cs(in)),
                List.of(common, remoteOnly), Map.of(original, Set.of(in)));

        ChangeHistoryComparisonResult result = new ChangeHistoryComparisonResult();
        result.populate(local, remote, 1 | 2 | 0x20);
        assertEquals("c", result.getCommonGraphNode());
        // Distinct nodes reach fetchDistinctGraphNodes oldest first: local's l2, l1 arrive as [l1,
        // l2].
        assertEquals(List.of("l1", "l2"), local.eras);
        assertEquals(List.of("r1"), remote.eras);
        assertEquals(List.of(out), ids(result.getOutgoingChangeSets()));
        assertEquals(List.of(in), ids(result.getIncomingChangeSets()));
        // Baseline common is on both sides; localOnly and remoteOnly each appear on one side's
        // list only.
        assertEquals(common.getHandle().getItemId(), result.getCommonBaseline().getItemId());
        assertEquals(ids(List.of(localOnly.getHandle())), ids(result.getOutgoingBaselines()));
        assertEquals(ids(List.of(remoteOnly.getHandle())), ids(result.getIncomingBaselines()));

        // Both sides hold a copy of one original: each copy is the other side's equivalent.
        ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
        result.updateReport(report, null, null, null, 0);
        // The report carries the equivalents in an entry; the first one is read here.
        ComponentEquivalentsEntry entry = report.getEquivalents().get(0);
        // out and in both copy original, so each maps to the other as its equivalent.
        assertEquals(List.of(in), entry.getEquivalents().get(out).getIds());
        assertEquals(List.of(out), entry.getEquivalents().get(in).getIds());
    }
}
