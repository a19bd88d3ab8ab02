package com.ibm.team.scm.service.internal.history;

import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A logical view of an item's version history.  The history tracks the before-
 * and after-states affected by an ordered collection of change records.
 */

public final class VItemHistory {

    /**
     * Ordered collection of all change objects
     */
    private List<IVChange> changeList = new ArrayList<IVChange>();

    /**
     * Table of all state objects that are in the history.
     * key = state object reference
     * value = pair of int [index of a change using the state as a before- or
     *   merge-state, index of a change producing the state as its after-state];
     *   an index value of -1 indicates that there is no such change.  The pair's
     *   initial value is set to [-1, -1].
     */
    private Map<IVState, int[]> stateTable = new HashMap<IVState, int[]>();

    /**
     * The set of states that start the history.
     */
    private Set<IVState> initialStates = new HashSet<IVState>();

    /**
     * The set of states that end the history.
     */
    private Set<IVState> finalStates = new HashSet<IVState>();

    /**
     * State without an associated change; may be null.
     */
    private IVState pointState = null;

    /**
     * State of a proposal without an associated change; may be null.
     */
    private IVState proposedPointState = null;

    /**
     * The active change; may be null.
     */
    private IVChange activeChange;

    /**
     * <code>true</code> if the lowest common ancestor should be computed, or
     * <code>false</code> if the calculation should be based on the shortest
     * distance to the two goal states.
     */
    private boolean useLca;

    /**
     * @return an empty history that will compute the shortest-distance common ancestor
     */
    public static VItemHistory create() {
        return new VItemHistory(false);
    }

    /**
     * @param useLca <code>true</code> if the lowest common ancestor should be computed
     *               for the item histories
     * @return an empty history that will compute the lowest common ancestor if
     *         <code>useLca</code> is <code>true</code>, the shortest-distance common
     *         ancestor otherwise
     */
    public static VItemHistory create(boolean useLca) {
        return new VItemHistory(useLca);
    }

    /**
     * Create an empty item history object.  The <code>useLca</code> parameter sets
     * the {@link #useLca} property.
     * @param useLca a <code>boolean</code> value.
     */
    private VItemHistory(boolean useLca) {
        this.useLca = useLca;
    }

    /**
     * Get the point state in the item history.  The pointState marks a state in
     * the history that doesn't have a change associated with it.  This form of
     * state is useful to record the result of a no-change operation on a client.
     *
     * @return The state object value; may be <code>null</code>
     */
    public IVState getPointState() {
        return pointState;
    }

    /**
     * Set the point state in the item history.  If <code>state</code> is contained
     * in the history (as a beforeState, afterState, or a mergeState), the point
     * state is cleared to <code>null</code> instead.<br>
     * The point state may be set to <code>null</code>, without changing the validity
     * of an item history.
     *
     * @param state The state object to set pointState to; may be <code>null</code>
     */
    public void setPointState(final IVState state) {
        if (state == null) {
            pointState = null;
            return;
        }
        IVChange change;
        for (Iterator ci = changeList.iterator(); ci.hasNext();) {
            change = (IVChange)ci.next();
            IVState after = change.afterState();
            IVState before = change.beforeState();
            IVState[] merge = change.mergeStates();
            // A state that any change touches cannot be a point state, because point states stand
            // for states that have no associated change.
            if (state.equals(after) || state.equals(before)) {
                pointState = null;
                return;
            }
            for (IVState m : merge) {
                if (state.equals(m)) {
                    pointState = null;
                    return;
                }
            }
        }
        // This is reached only when no before-, after- or merge-state of any change equals the
        // given state.
        pointState = state;
    }

    /**
     * Set the proposedPointState property.  The proposedPointState represents a state
     * that was proposed to be associated with the history without an associated
     * change.  It is included in the end state set of the history.
     *
     * @param state Sets the proposedPointState property (may be <code>null</code>)
     */
    public void setProposedPointState(final IVState state) {
        proposedPointState = state;
    }

    /**
     * Get the proposedPointState for the item history.  The proposedPointState
     * represents an extra state proposed to be associated with the history.
     *
     * @return a IVState value or <code>null</code>
     */
    public IVState getProposedPointState() {
        return proposedPointState;
    }

    /**
     * Remove a change from the item history and recompute the history's
     * start and end states.
     *
     * @param change the IVChange object to remove from the history
     *
     * @throws IllegalArgumentException
     *    if <code>change</code> is null or isn't contained in the history
     */
    public void removeChange(IVChange change) {
        removeChange(change, true);
    }

    /**
     * Remove a change from the item history.  If the removed change is the
     * active change, the active change is cleared.
     *
     * @param change the IVChange object to remove from the history
     * @param recomputeStates a <code>boolean</code> indicating whether the history data structures
     *                        should be recomputed; used when removing multiple changes from a history
     * @throws IllegalArgumentException
     *    throw if either <code>change</code> is null or it isn't contained in the history
     */
    protected void removeChange(IVChange change, boolean recomputeStates) {
        if (change == null)
            throw new IllegalArgumentException();

        int indexOfChange = -1;
        IVChange curChange;
        for (int i = 0; i < changeList.size(); i++) {
            curChange = changeList.get(i);
            if (curChange.equals(change)) {
                indexOfChange = i;
                break;
            }
        }

        if (indexOfChange == -1)
            throw new IllegalArgumentException();

        IVChange removed = changeList.remove(indexOfChange);
        // The comparison is by identity against the removed element, while the search above uses
        // equals(). A change that is equal but not the same object still clears the active change
        // only if it is that object.
        if (removed == activeChange) {
            activeChange = null;
        }
        if (recomputeStates) {
            recomputeHistory();
        }
    }

    /**
     * Remove a list of change objects and recompute the history once.
     *
     * @param changes the IVChange objects to remove from the history
     *
     * @throws IllegalArgumentException
     *    throw if either <code>change</code> is null or it isn't contained in the history
     *
     * @see #removeChange(IVChange)
     */
    public void removeChanges(List changes) {
        // Each change is looked up and removed one at a time without rebuilding the state tables.
        // A change that is missing throws partway through, leaving the earlier removals done but
        // not yet recomputed.
        Iterator it = changes.iterator();
        while (it.hasNext()) {
            IVChange change = (IVChange)it.next();
            removeChange(change, false);
        }
        // For an empty list nothing was removed, so the rebuild is skipped.
        if (changes.size() > 0) {
            recomputeHistory();
        }
    }

    private void recomputeHistory() {
        // The table, the initial and final sets are rebuilt from nothing by appending the
        // surviving changes in their order. The state bookkeeping therefore does not depend on how
        // earlier changes were removed.
        List savedChanges = new ArrayList(changeList);
        changeList.clear();
        stateTable.clear();
        finalStates.clear();
        initialStates.clear();
        Iterator sci = savedChanges.iterator();
        while (sci.hasNext()) {
            IVChange change = (IVChange)sci.next();
            appendChange(change);
        }

    }

    /**
     * Add a change record to the end of a change-set's change history.  The point
     * state and proposed point state are cleared if the change refers to them.
     *
     * @param change the IVChange object to add to the item's history
     *
     * @throws IllegalArgumentException
     *    if <code>change</code> is null or already contained in the history
     */
    public void appendChange(final IVChange change) {
        if (change == null)
            throw new IllegalArgumentException();

        for (int i = 0; i < changeList.size(); i++) {
            // Duplicates are detected by identity. A distinct but equal change object is accepted.
            if (changeList.get(i) == change) {
                throw new IllegalArgumentException();
            }
        }

        IVState before = change.beforeState();
        IVState[] merge = change.mergeStates();
        IVState after = change.afterState();
        // The index is taken before the add, so it is the position the new change will occupy.
        int index = changeList.size();
        changeList.add(change);

        // Index -1 stands for the before-state, so the before-state and each merge-state share one
        // code path. Each gets its "used by" slot set to this change's index, which keeps the
        // latest user because changes are appended in order.
        for (int i = -1; i < merge.length; i++) {
            IVState mState = (i < 0) ? before : merge[i];
            int[] mEntry = stateTable.get(mState);
            // A state seen for the first time as an input has no producer among earlier changes,
            // so it becomes an initial state.
            if (mEntry == null) {
                mEntry = new int[] {-1, -1};
                stateTable.put(mState, mEntry);
                initialStates.add(mState);
            }
            else {
                // A state already in the table that is now consumed stops being final. A change
                // whose before-state equals its after-state keeps that state final, because line
                // 296 would add it back anyway.
                if (!mState.equals(after)) {
                    finalStates.remove(mState);
                }
            }
            mEntry[0] = index;
        }
        // The after-state keeps any "used by" index it already has; only the "produced by" slot is
        // overwritten with this change's index.
        int[] aEntry = stateTable.get(after);
        if (aEntry == null) {
            aEntry = new int[] {-1, -1};
            stateTable.put(after, aEntry);
        }
        aEntry[1] = index;
        // The after-state is added even if it is also an initial state, so a single change from A
        // to B gives initial {A} and final {B}.
        finalStates.add(after);
        // A proposed point state that this change now touches is cleared, so it is not reported
        // twice by endStates().
        if (proposedPointState != null) {
            if (proposedPointState.equals(after) || proposedPointState.equals(before)) {
                setProposedPointState(null);
            }
            else {
                for (IVState m : merge) {
                    if (proposedPointState.equals(m)) {
                        setProposedPointState(null);
                        break;
                    }
                }
            }
        }
        if (pointState != null) {
            if (pointState.equals(after) || pointState.equals(before)) {
                setPointState(null);
            }
            else {
                for (IVState m : merge) {
                    if (pointState.equals(m)) {
                        setPointState(null);
                        // The return here is the last step of the method, so it only ends the
                        // merge loop early.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Add a change record to the start of a change-set's change history.  The
     * change's after state is no longer an initial state, while its before and
     * merge states become initial states.
     *
     * @param change the IVChange object to add to the item's history
     *
     * @throws IllegalArgumentException
     *    if <code>change</code> is null or already contained in the history
     */
    public void prependChange(final IVChange change) {
        if (change == null)
            throw new IllegalArgumentException();

        for (int i = 0; i < changeList.size(); i++) {
            if (changeList.get(i) == change) {
                throw new IllegalArgumentException();
            }
        }

        IVState before = change.beforeState();
        IVState[] merge = change.mergeStates();
        IVState after = change.afterState();
        // The after-state gets a producer, so it stops being an initial state. Only changes that
        // come later are shifted, so this is decided before the indices are bumped.
        if (initialStates.contains(after)) {
            initialStates.remove(after);
        }

        changeList.add(0, change);

        // Every stored index moves up by one because the new change takes position 0. The -1
        // marker for "no such change" is kept as it is. For example, [0, 2] becomes [1, 3] and
        // [-1, 0] becomes [-1, 1].
        Iterator sei = stateTable.entrySet().iterator();
        while (sei.hasNext()) {
            Map.Entry se = (Map.Entry)sei.next();
            int[] mEntry = (int[])se.getValue();
            int x = mEntry[0];
            mEntry[0] = (x == -1) ? -1 : x+1;
            int y = mEntry[1];
            mEntry[1] = (y == -1) ? -1 : y+1;
        }

        // The after-state becomes final only when it is new to the history. If a later change
        // already uses it, it stays out of the final set. An existing producer index is kept,
        // since that index points to a later change.
        int[] aEntry = stateTable.get(after);
        if (aEntry == null) {
            aEntry = new int[] {-1, -1};
            stateTable.put(after, aEntry);
            finalStates.add(after);
        }
        if (aEntry[1] == -1) {
            aEntry[1] = 0;
        }
        // Inputs of the prepended change always become initial. An input that is already used by a
        // later change keeps that later "used by" index.
        for (int i = -1; i < merge.length; i++) {
            IVState mState = (i < 0) ? before : merge[i];
            int[] mEntry = stateTable.get(mState);
            if (mEntry == null) {
                mEntry = new int[] {-1, -1};
                stateTable.put(mState, mEntry);
            }
            // Existing entries hold already shifted indices, so 0 is written only where no user
            // existed before.
            if (mEntry[0] == -1) {
                mEntry[0] = 0;
            }
            initialStates.add(mState);
        }

        if (proposedPointState != null) {
            if (proposedPointState.equals(after) || proposedPointState.equals(before)) {
                setProposedPointState(null);
            }
            else {
                for (IVState m : merge) {
                    if (proposedPointState.equals(m)) {
                        setProposedPointState(null);
                        break;
                    }
                }
            }
        }
        if (pointState != null) {
            if (pointState.equals(after) || pointState.equals(before)) {
                setPointState(null);
            }
            else {
                for (IVState m : merge) {
                    if (pointState.equals(m)) {
                        setPointState(null);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The end states are the final states of the history, plus the point state
     * and the proposed point state if they are set (the proposed point state is
     * only added if it differs from the point state).
     *
     * @return the end states of the history
     *
     * @see #getProposedPointState()
     */
    public List<IVState> endStates() {
        List<IVState> result = new ArrayList<IVState>(finalStates);
        if (pointState != null) {
            result.add(pointState);
        }
        // The proposed point state is skipped when it equals the point state, so the list holds no
        // duplicate from these two fields. Either state can still equal an entry in finalStates.
        if (proposedPointState != null && (pointState == null || !pointState.equals(proposedPointState))) {
            result.add(proposedPointState);
        }
        return result;
    }

    private static Log logger = LogFactory.getLog(VItemHistory.class);

    /**
     * Get the unique end state of the history.
     *
     * @return the end state of the history as a IVState object
     *
     * @see #endStates()
     * @throws IllegalStateException if there isn't exactly one end state
     */
    public IVState endState() throws IllegalStateException {
        List ends = endStates();
        if (ends.size() != 1) {
            IllegalStateException ise = new IllegalStateException();
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        return (IVState)ends.get(0);
    }

    /**
     * The start states are the initial states of the history.  If there are no
     * initial states and the point state isn't <code>null</code>, the point state
     * is returned as the only start state.
     *
     * @return the states of the history before any change is applied
     *
     * @see #setPointState(IVState state)
     */
    public List<IVState> startStates() {
        // With no changes, or no initial states, a set point state is the whole history and so
        // serves as its start.
        if (initialStates.isEmpty() && pointState != null) {
            return Collections.singletonList(pointState);
        }
        return new ArrayList<IVState>(initialStates);
    }

    /**
     * Get the unique start state of the history.
     *
     * @return the state of the history before any change is applied
     *
     * @see #startStates()
     * @throws IllegalStateException if there isn't exactly one start state
     */
    public IVState startState() throws IllegalStateException {
        List starts = startStates();
        if (starts.size() != 1) {
            IllegalStateException ise = new IllegalStateException();
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        return (IVState)starts.get(0);
    }

    /**
     * Compute a common ancestor of two history states.  The {@link #useLca}
     * property decides if the lowest common ancestor or the shortest distance
     * common ancestor is returned.
     *
     * @param state1 a state in the history
     * @param state2 a state in the history
     * @return the common ancestor, or <code>null</code> if none is found
     */
    public IVState commonAncestor(IVState state1, IVState state2) {
        if (useLca) {
            return lowestCommonAncestor(state1, state2);
        } else {
            return shortestDistanceCommonAncestor(state1, state2);
        }
    }

    /**
     * Compute the common ancestor of two states with the shortest combined
     * distance to both states.  Absent states are not considered as ancestors.
     * If the states are equal, the state itself is returned.  If no such ancestor
     * is found but both states descend from <code>UUState.NULL_STATE</code>,
     * <code>UUState.NULL_STATE</code> is returned.
     *
     * @param state1 A candidate ancestor state from the same history as state2
     *
     * @param state2 A candidate ancestor state from the same history as state1
     *
     * @return the common ancestor state of both state1 and state2 or
     *         <code>null</code> if an ancestor isn't found in the history
     *
     * @throws IllegalArgumentException if either parameter is <code>null</code>
     */
    public IVState shortestDistanceCommonAncestor(IVState state1, IVState state2) {
        if (state1 == null || state2 == null)
            throw new IllegalArgumentException();

        if (state1.equals(state2)) {
            return state1;
        }

        // The map goes from each after-state to the set of states it was derived from: its
        // before-state plus its merge states. The union is taken when several changes produce the
        // same state.
        Map<IVState, Set<IVState>> stateGraph = new HashMap<IVState, Set<IVState>>();
        for (Iterator cli = changeList.iterator(); cli.hasNext();) {
            IVChange c = (IVChange)cli.next();
            Set<IVState> predecessors = stateGraph.get(c.afterState());
            if (predecessors == null) {
                predecessors = new HashSet<IVState>();
                stateGraph.put(c.afterState(), predecessors);
            }
            predecessors.addAll(Arrays.asList(c.mergeStates()));
            predecessors.add(c.beforeState());
        }
        //test to see if common ancestor is contained in both state histories
        Map<IVState, Integer> s1Ancestors = new HashMap<IVState, Integer>();
        Map<IVState, Integer> s2Ancestors = new HashMap<IVState, Integer>();
        Set<IVState> s1ToVisit = new HashSet<IVState>();
        Set<IVState> s2ToVisit = new HashSet<IVState>();
        Set<IVState> s1NextToVisit = new HashSet<IVState>();
        Set<IVState> s2NextToVisit = new HashSet<IVState>();
        // Two breadth-first searches run one level at a time. Each records the distance of every
        // state it reaches from its own start state.
        s1Ancestors.put(state1, 0);
        s2Ancestors.put(state2, 0);
        s1ToVisit.add(state1);
        s2ToVisit.add(state2);
        int distance = 1;
        int minDistanceAncestor = Integer.MAX_VALUE;
        IVState minAncestor = null;
        //terminate if there aren't any more ancestors to visit, or
        //the distance from one of the two nodes is larger than the minimal
        //ancestor distance.
        while (!s1ToVisit.isEmpty() || !s2ToVisit.isEmpty()) {
            for (IVState state : s1ToVisit) {
                Set<IVState> predecessors = stateGraph.get(state);
                if (predecessors != null) {
                    for (IVState predecessor : predecessors) {
                        if (!s1Ancestors.containsKey(predecessor)) {
                            // An absent state is still walked through, but it is never a candidate
                            // ancestor.
                            if (!predecessor.isAbsent()) {
                                Integer s2Distance = s2Ancestors.get(predecessor);
                                if (s2Distance != null) {
                                    // The combined distance is the other side's recorded distance
                                    // plus this side's current level. For example, a state two
                                    // steps from state1 and one step from state2 scores 3.
                                    int ancestorDistance = s2Distance.intValue() + distance;
                                    // Strictly greater is used, so on a tie the first candidate
                                    // found is kept. Because the state1 pass runs before the
                                    // state2 pass in each level, state1's discoveries win ties.
                                    if (minDistanceAncestor > ancestorDistance) {
                                        minDistanceAncestor = ancestorDistance;
                                        minAncestor = predecessor;
                                    }
                                }
                            }
                            s1Ancestors.put(predecessor, distance);
                            s1NextToVisit.add(predecessor);
                        }
                    }
                }
            }
            for (IVState state : s2ToVisit) {
                Set<IVState> predecessors = stateGraph.get(state);
                if (predecessors != null) {
                    for (IVState predecessor : predecessors) {
                        if (!s2Ancestors.containsKey(predecessor)) {
                            if (!predecessor.isAbsent()) {
                                Integer s1Distance = s1Ancestors.get(predecessor);
                                if (s1Distance != null) {
                                    int ancestorDistance = s1Distance.intValue() + distance;
                                    if (minDistanceAncestor > ancestorDistance) {
                                        minDistanceAncestor = ancestorDistance;
                                        minAncestor = predecessor;
                                    }
                                }
                            }
                            s2Ancestors.put(predecessor, distance);
                            s2NextToVisit.add(predecessor);
                        }
                    }
                }
            }
            // Once the level exceeds the best combined distance, no shorter combination can
            // appear, so the search stops.
            if (++distance > minDistanceAncestor) {
                break;
            }
            //swap the toVisit and nextToVisit sets
            Set<IVState> tmp = s1NextToVisit;
            s1NextToVisit = s1ToVisit;
            s1ToVisit = tmp;
            tmp = s2NextToVisit;
            s2NextToVisit = s2ToVisit;
            s2ToVisit = tmp;
            //clear out the next-to-visit set to empty
            s1NextToVisit.clear();
            s2NextToVisit.clear();
        }
        if (minAncestor != null)
            return minAncestor;

        // NULL_STATE is a fallback only when no other ancestor was found, for example when every
        // shared predecessor is absent.
        return (s2Ancestors.containsKey(UUState.NULL_STATE) && s1Ancestors.containsKey(UUState.NULL_STATE))
            ? UUState.NULL_STATE
            : null;
    }

    /**
     * Compute the lowest common ancestor of two states.  The shortest distance
     * common ancestor is computed first; if it is <code>null</code> or
     * <code>UUState.NULL_STATE</code>, it is returned.  Otherwise the changes are
     * walked from the most recent one to find a common ancestor before the
     * shortest distance ancestor is reached.
     *
     * @param state1 A candidate ancestor state from the same history as state2
     *
     * @param state2 A candidate ancestor state from the same history as state1
     *
     * @return the most recent ancestor state of both state1 and state2 or
     *         <code>null</code> if an ancestor isn't found in the history
     *
     * @throws IllegalArgumentException if either parameter is <code>null</code>
     */
    public IVState lowestCommonAncestor(IVState state1, IVState state2) {
        IVState shortestAncestor = shortestDistanceCommonAncestor(state1, state2);
        // The identity check against NULL_STATE matches the constant returned by
        // shortestDistanceCommonAncestor.
        if (shortestAncestor == null || shortestAncestor == UUState.NULL_STATE)
            return shortestAncestor;

        if (state1.equals(state2)) {
            return state1;
        }

        Set<IVState> set1 = new HashSet<IVState>();
        set1.add(state1);
        Set<IVState> set2 = new HashSet<IVState>();
        set2.add(state2);
        // The walk goes from the newest change to the oldest. The ancestry of each input state
        // grows only through changes whose after-state is already known to be in that ancestry, so
        // it relies on changes being stored in a topological order.
        for (int i = changeList.size()-1; i >= 0; i--) {
            IVChange c = changeList.get(i);
            IVState candidate = c.afterState();
            if (candidate.equals(shortestAncestor))
                return shortestAncestor; // no lca found before shortest ancestor; return shortest
            if (set1.contains(candidate)) {
                // A state reached from both sides that is not one of the inputs themselves is a
                // common ancestor more recent than the shortest-distance one.
                if (set2.contains(candidate) && !candidate.equals(state1) && !candidate.equals(state2))
                    return candidate; // in both sets, not state1 or state2.
                set1.addAll(Arrays.asList(c.mergeStates()));
                set1.add(c.beforeState());
            }
            else if (set2.contains(candidate)) {
                set2.addAll(Arrays.asList(c.mergeStates()));
                set2.add(c.beforeState());
            }
        }
        return shortestAncestor;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer b = new StringBuffer(10);
        b.append("VItemHistory(");
        if (changeList != null) {
            int i = 0;
            for (Iterator it = changeList.iterator(); it.hasNext();) {
                IVChange c = (IVChange)it.next();
                b.append(i);
                b.append(": "); b.append(c);
                if (it.hasNext()) {
                    b.append("; ");
                }
                i++;
            }
        }
        b.append(")");

        return b.toString();
    }

    /**
     * Append active change; can only be called once.
     * @param activeChange the active change object
     */
    public void appendActiveChange(IVChange activeChange) {
        if (activeChange == null)
            throw new IllegalArgumentException();

        // Only one active change is allowed per history. It is cleared again only by removing it.
        if (this.activeChange != null) {
            IllegalStateException ise = new IllegalStateException();
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        // The field is set before the append, so it stays set even if appendChange throws because
        // the change is a duplicate.
        this.activeChange = activeChange;
        appendChange(activeChange);
    }

    /**
     * Get active change; returns <code>null</code> if there isn't an active change.
     * @return the active change
     */
    public IVChange getActiveChange() {
        return activeChange;
    }

    /**
     * Get the changes
     * @return the changes
     */
    public List<IVChange> getChanges() {
        // This is a read-only view of the live list, so later appends and removals show through
        // it.
        return Collections.unmodifiableList(changeList);
    }

    /**
     * An ambiguous history is one that doesn't return a single path from
     * the start state to the end state.<br>
     * The additional constraint is that the active change, if set,
     * is the last change in the history.
     *
     * @return <code>true</code> if the history is ambiguous
     * @throws IllegalStateException if the active change isn't the last change
     */
    public boolean isAmbiguous() {
        List<IVState> endStates = endStates();
        if (endStates.size() > 1)
            return true;

        int size = changeList.size();
        // A history with at most one change, and with no active change, is treated as unambiguous
        // once there is a single end state.
        if (size <= 1)
            return false;
        if (activeChange == null)
            return false;

        int lastChangeIndex = size-1;
        // The check is by identity, so the active change must be the exact last object in the
        // list.
        if (changeList.get(lastChangeIndex) != activeChange) {
            IllegalStateException ise = new IllegalStateException();
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        // The walk goes over all changes before the active one in order. A state stays unresolved
        // if it was produced and then never consumed afterwards. Whatever the active change does
        // not consume means that more than one path leads into it.
        Set<IVState> unresolvedStates = new HashSet<IVState>();
        for (IVChange c : changeList.subList(0, lastChangeIndex)) {
            unresolvedStates.remove(c.beforeState());
            for (IVState s : c.mergeStates()) {
                unresolvedStates.remove(s);
            }
            unresolvedStates.add(c.afterState());
        }
        unresolvedStates.remove(activeChange.beforeState());
        for (IVState s : activeChange.mergeStates()) {
            unresolvedStates.remove(s);
        }
        return !unresolvedStates.isEmpty();
    }

    /**
     * Determine if the history contains an afterState instance.
     * @param state a IVState instance
     * @return <code>true</code> if the state is an afterState in the history
     * @throws IllegalArgumentException when <code>state</code> is <code>null</code>
     */
    public boolean containsAfterState(IVState state) {
        if (state == null)
            throw new IllegalArgumentException();

        int[] value = stateTable.get(state);
        if (value == null)
            return false;
        // Index 1 holds the producing change, so any value other than -1 means the state is some
        // change's after-state.
        return (value[1] != -1) ? true : false;
    }

    /**
     * Determine if the history contains a before-state instance; this
     * method may return true when containsAfterState returns false for a
     * state argument.
     * @param state a IVState object
     * @return <code>true</code> if the state is a beforeState in the history
     * @throws IllegalArgumentException when <code>state</code> is <code>null</code>
     */
    public boolean containsBeforeState(IVState state) {
        if (state == null)
            throw new IllegalArgumentException();

        int[] value = stateTable.get(state);
        if (value == null)
            return false;
        // Index 0 holds the using change, which covers both before-states and merge-states.
        return (value[0] != -1) ? true : false;
    }

    /**
     * Get the earliest non-absent predecessor of a given state, walking the
     * history breadth-first from the proposed state.  If no such predecessor
     * is found, the proposed state itself is returned.
     * @param proposedState a <code>IVState</code> that may be in the item history
     * @return the oldest ancestor state for the proposed state
     * @throws IllegalArgumentException if the proposed state is <code>null</code>
     */
    public IVState getEarliestPredecessor(IVState proposedState) {
        if (proposedState == null)
            throw new IllegalArgumentException();
        Map<IVState, Set<IVState>> stateGraph = new HashMap<IVState, Set<IVState>>();
        for (Iterator cli = changeList.iterator(); cli.hasNext();) {
            IVChange c = (IVChange)cli.next();
            Set<IVState> predecessors = stateGraph.get(c.afterState());
            if (predecessors == null) {
                predecessors = new HashSet<IVState>();
                stateGraph.put(c.afterState(), predecessors);
            }
            predecessors.addAll(Arrays.asList(c.mergeStates()));
            predecessors.add(c.beforeState());
        }
        Set<IVState> sAncestors = new HashSet<IVState>();
        Set<IVState> sToVisit = new HashSet<IVState>();
        Set<IVState> sNextToVisit = new HashSet<IVState>();
        sAncestors.add(proposedState);
        sToVisit.add(proposedState);

        // The result starts as the proposed state, so a state with no non-absent predecessor
        // returns itself.
        IVState minAncestor = proposedState;
        //terminate if there aren't any more ancestors to visit
        while (!sToVisit.isEmpty()) {
            for (IVState state : sToVisit) {
                Set<IVState> predecessors = stateGraph.get(state);
                if (predecessors != null) {
                    for (IVState predecessor : predecessors) {
                        if (!sAncestors.contains(predecessor)) {
                            if (!predecessor.isAbsent()) {
                                // The last non-absent state reached overwrites the result. In the
                                // deepest level the choice depends on hash-set iteration order
                                // when several candidates exist.
                                minAncestor = predecessor;
                            }
                            sAncestors.add(predecessor);
                            sNextToVisit.add(predecessor);
                        }
                    }
                }
            }

            //swap the toVisit and nextToVisit sets
            Set<IVState> tmp = sNextToVisit;
            sNextToVisit = sToVisit;
            sToVisit = tmp;
            //clear out the next-to-visit set to empty
            sNextToVisit.clear();
        }

        return minAncestor != null ? minAncestor : null;
    }
}
