/*
 * Builds change sets with one change each, keeps them by id in a map and their handles in accept
 * order, and asks getChangeSetsToAccept which leading part may be accepted. Without gap data,
 * everything is taken. Once the exception names a gapped item and its beginning states, the list
 * is cut before the first change set whose change on that item starts from, or merges, one of
 * those states.
 */
package com.ibm.team.scm.service.internal.patch;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IGapDescription;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;

/** Accepting with gaps takes change sets in order up to the first one that builds on a gapped item's beginning state. */
public class AcceptChangeSetsWithGapsOperationTest {

    private final Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
    private final List<IChangeSetHandle> ordered = new ArrayList<IChangeSetHandle>();

    /**
     * Each change gets the given before state, an optional merged state and a fresh after state.
     * The handle shares its id with the map key, so the operation can look up the change set
     * behind each handle.
     */
    private void changeSet(IVersionableHandle item, UUID before, UUID merged) {
        Change change = ScmFactory.eINSTANCE.createChange();
        change.setItem(item);
        change.setBefore(before);
        change.setAfter(UUID.generate());
        if (merged != null) {
            MergeState m = ScmFactory.eINSTANCE.createMergeState();
            m.setState(merged);
            change.getMerges().add(m);
        }
        ChangeSet cs = ScmFactory.eINSTANCE.createChangeSet();
        cs.getChanges().add(change);
        UUID id = UUID.generate();
        changeSets.put(id, cs);
        ordered.add((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null));
    }

    @Test
    public void stopsAtFirstChangeSetOnAGappedBeginningState() {
        IVersionableHandle gapped = (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IVersionableHandle other = (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        UUID beginning = UUID.generate();
        // Order is: 0 changes other from beginning, 1 changes gapped from an unrelated state, 2
        // changes gapped while merging beginning, 3 changes other.
        changeSet(other, beginning, null);
        changeSet(gapped, UUID.generate(), null);
        changeSet(gapped, UUID.generate(), beginning);
        changeSet(other, UUID.generate(), null);

        GapException ge = new GapException("gap");
        // With no gap data set, all four change sets are accepted.
        assertEquals(ordered, AcceptChangeSetsWithGapsOperation.getChangeSetsToAccept(ordered, changeSets, ge));
        IGapDescription gap = () -> List.of(gapped);
        ge.setData(gap);
        ge.setBeginningStates(Map.of(gapped.getItemId(), Set.of(beginning)));
        // Change set 0 uses beginning but on the other item, so it stays. Change set 2 merges
        // beginning into the gapped item, so the list stops there and keeps indices 0 and 1.
        assertEquals(ordered.subList(0, 2), AcceptChangeSetsWithGapsOperation.getChangeSetsToAccept(ordered, changeSets, ge));

        // A fifth change set on the gapped item starts from beginning. Moving it from index 4 to
        // the front means nothing at all is accepted.
        changeSet(gapped, beginning, null);
        ordered.add(0, ordered.remove(4));
        assertEquals(List.of(), AcceptChangeSetsWithGapsOperation.getChangeSetsToAccept(ordered, changeSets, ge));
    }
}
