// Stand-in for the source-control API library: the check-in history of a versionable in a change
// set, read from the stored states of the change set: each state of the change set whose change to
// the versionable has a new after state gives a node (a deletion gives a node without state); the
// state before the change set and merged states are nodes too.
package com.ibm.team.scm.common.changenodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.providers.ItemProvider;

public final class ChangeSetStatesUtil {

    private ChangeSetStatesUtil() {
    }

    /** The nodes of the history of {@code item} in {@code changeSet}, oldest first. */
    public static ArrayList<ChangeNode> getChangeNodes(IChangeSetHandle changeSet, IVersionableHandle item,
            ItemProvider provider, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IAuditableHandle> stateHandles = provider.fetchAllStateHandles(changeSet, monitor);
        List<IChangeSet> states = new ArrayList<IChangeSet>();
        for (IAuditable state : provider.fetchStates(stateHandles, monitor)) {
            states.add((IChangeSet) state);
        }
        Collections.sort(states, Comparator.comparing(IChangeSet::modified));

        ArrayList<ChangeNode> nodes = new ArrayList<ChangeNode>();
        Map<UUID, ChangeNode> merged = new HashMap<UUID, ChangeNode>();
        ChangeNode last = null;
        for (IChangeSet state : states) {
            Change change = ConfigUtil.findChange(state, item);
            if (change == null) {
                continue;
            }
            IChangeSetHandle csState = (IChangeSetHandle) state.getStateHandle();
            if (last == null && change.getBefore() != null) {
                last = new ChangeNode(IChangeNode.Type.BEFORE, change.beforeState(), csState, state.modified(), state.getComment());
                nodes.add(last);
            }
            if (last != null && last.getType() != IChangeNode.Type.BEFORE && Objects.equals(stateId(last), change.getAfter())) {
                continue;
            }
            ChangeNode node = new ChangeNode(IChangeNode.Type.CHECKIN, change.afterState(), csState, state.modified(), state.getComment());
            if (last != null) {
                node.follow(last);
            }
            for (MergeState merge : change.getMerges()) {
                ChangeNode m = merged.get(merge.getState());
                if (m == null) {
                    m = new ChangeNode(IChangeNode.Type.MERGED,
                            (IVersionableHandle) item.getItemType().createItemHandle(item.getItemId(), merge.getState()),
                            csState, state.modified(), state.getComment());
                    merged.put(merge.getState(), m);
                    nodes.add(m);
                }
                node.follow(m);
            }
            nodes.add(node);
            last = node;
        }
        return nodes;
    }

    private static UUID stateId(ChangeNode node) {
        return node.getState() == null ? null : node.getState().getStateId();
    }
}
