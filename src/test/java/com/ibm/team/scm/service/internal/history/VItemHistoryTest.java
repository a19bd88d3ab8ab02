package com.ibm.team.scm.service.internal.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.ibm.team.repository.common.UUID;

/** Item histories: start and end states, ambiguity, and the common ancestor that merges start from. */
public class VItemHistoryTest {

    private static final IVItem ITEM = new UUItem(UUID.generate());

    private static IVState s() {
        return new UUState(UUID.generate());
    }

    private static VChange c(IVState before, IVState after, IVState... merges) {
        return VChange.create(null, ITEM, before, merges, after);
    }

    @Test
    public void branchesAndMergeSetStartEndAndAncestor() {
        IVState s1 = s(), s2 = s(), s3 = s(), s4 = s();
        VItemHistory h = VItemHistory.create();
        h.appendChange(c(UUState.NULL_STATE, s1));
        h.appendChange(c(s1, s2));
        h.appendChange(c(s1, s3));
        assertEquals(List.of(UUState.NULL_STATE), h.startStates());
        assertEquals(2, h.endStates().size());
        assertTrue(h.isAmbiguous());
        assertEquals(s1, h.commonAncestor(s2, s3));
        h.appendChange(c(s2, s4, s3));
        assertEquals(s4, h.endState());
        assertEquals(s3, h.commonAncestor(s4, s3));
        assertTrue(h.containsBeforeState(s3) && h.containsAfterState(s3) && !h.containsAfterState(UUState.NULL_STATE));
    }

    @Test
    public void unrelatedAddsMeetOnlyInTheAbsentState() {
        IVState x = s(), y = s();
        VItemHistory h = VItemHistory.create();
        h.appendChange(c(UUState.NULL_STATE, x));
        h.appendChange(c(UUState.NULL_STATE, y));
        assertEquals(UUState.NULL_STATE, h.shortestDistanceCommonAncestor(x, y));
        assertEquals(null, VItemHistory.create().shortestDistanceCommonAncestor(x, y));
    }

    @Test
    public void lowestCommonAncestorIsNewerThanTheShortestDistanceOne() {
        IVState s0 = s(), x = s(), p1 = s(), p2 = s(), p = s(), q1 = s(), q2 = s(), q = s();
        VItemHistory shortest = VItemHistory.create(), lowest = VItemHistory.create(true);
        for (VItemHistory h : List.of(shortest, lowest)) {
            for (VChange ch : List.of(c(s0, x), c(x, p1), c(p1, p2), c(p2, p), c(x, q1), c(q1, q2), c(q2, q, s0))) {
                h.appendChange(ch);
            }
        }
        assertEquals(s0, shortest.commonAncestor(p, q));
        assertEquals(x, lowest.commonAncestor(p, q));
    }

    @Test
    public void activeChangeIsAmbiguousWhenAnotherPathIsLeftUnmerged() {
        IVState s1 = s(), s2 = s(), s3 = s(), s4 = s();
        VItemHistory h = VItemHistory.create();
        h.appendChange(c(s1, s2));
        h.appendChange(c(s1, s3));
        h.appendActiveChange(c(s2, s3));
        assertEquals(s3, h.endState());
        assertTrue(h.isAmbiguous());

        VItemHistory merged = VItemHistory.create();
        merged.appendChange(c(s1, s2));
        merged.appendChange(c(s1, s3));
        merged.appendActiveChange(c(s2, s4, s3));
        assertFalse(merged.isAmbiguous());
        try {
            merged.appendActiveChange(c(s4, s()));
            throw new AssertionError("second active change accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void removingAChangeRecomputesStartAndEnd() {
        IVState s1 = s(), s2 = s(), s3 = s();
        VItemHistory h = VItemHistory.create();
        VChange first = c(s1, s2);
        h.appendChange(first);
        h.appendChange(c(s2, s3));
        h.removeChange(first);
        assertEquals(s2, h.startState());
        assertEquals(s3, h.endState());
        h.prependChange(first);
        assertEquals(s1, h.startState());
        assertEquals(s3, h.endState());
    }

    @Test
    public void anUncommittedChangeFindsTheEqualCommittedOneInAHashSet() {
        IVState s1 = s(), s2 = s();
        VChange committed = VChange.create(new UUItem(UUID.generate()), ITEM, s1, new IVState[0], s2);
        assertEquals(committed, c(s1, s2));
        assertTrue(new HashSet<VChange>(List.of(committed)).contains(c(s1, s2)));
    }
}
