/*
 * Derives, for one versionable item, which change sets directly precede which. It matches the
 * state a change set starts from, and each state it merges in, to the change set that produced
 * that state. calculateGraph walks csets from last to first, so a producer is found only if it
 * sits after its consumer in the list. Results accumulate in the caller's predecessors map.
 */
package com.ibm.team.scm.service.internal.utils.history;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class MergeGraphUtil {

    public static void calculateGraph(IVersionableHandle item,
             List<ChangeSet> csets,
            Map<UUID, Set<UUID>> predecessors,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        ListIterator < ChangeSet > listIterator = csets.listIterator(csets.size());

        Map<UUID, UUID> stateToChangeSet = new HashMap<UUID, UUID>(); // x -> y means that version x resulted from change set y
        UUID before; UUID csId; UUID after;

        // Example: for csets [C, B, A], where A yields s1, B goes from s1 to s2, and C starts at
        // s2 and merges s1, the walk records s1 as produced by A, gives B {A}, records s2 as
        // produced by B, then gives C {B, A}.
        while (listIterator.hasPrevious()) {
            ChangeSet cs = listIterator.previous();
            Change change = ConfigUtil.findChange(cs, item);
            if (change != null) {
                before = change.getBefore();
                if (before != null) {
                    csId = stateToChangeSet.get(before);
                    if (csId != null) {
                        // csId is 'cs' parent/predecessor
                        addToPredecessors(cs.getItemId(), csId, predecessors);
                    }
                }
                List<MergeState> merges = change.getMerges();
                UUID state;
                for (MergeState merge : merges) {
                    state = merge.getState();
                    if (state != null) {
                        csId = stateToChangeSet.get(state);
                        if (csId != null) {
                            addToPredecessors(cs.getItemId(), csId, predecessors);
                        }
                    }
                }

                after = change.getAfter();
                if (after != null) {
                    // Recorded only after the before and merge lookups, so a change set is never
                    // its own predecessor; a later-visited change set producing the same state
                    // replaces the earlier mapping.
                    stateToChangeSet.put(after, cs.getItemId());
                }
            }
        }
    }

    /**
     * Creates the set on first use; a predecessor already present is not added twice.
     */
    private static void addToPredecessors(UUID changeSetId, UUID predecessorId, Map<UUID, Set<UUID>> predecessors) {
        Set<UUID> set = predecessors.get(changeSetId);
        if (set == null) {
            set = new HashSet<UUID>();
            predecessors.put(changeSetId, set);
        }
        set.add(predecessorId);
    }

}
