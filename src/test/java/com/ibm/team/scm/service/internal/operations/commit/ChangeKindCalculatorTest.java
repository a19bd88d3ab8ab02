/*
 * Drives ChangeKindCalculator through a subclass whose parent, name and object lookups read from
 * test maps, so each state is a UUID with a recorded parent and name. The test checks the returned
 * bits for add, delete, no change, modify, rename and reparent, including combined values.
 */
package com.ibm.team.scm.service.internal.operations.commit;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.junit.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;

/** The change kind bits (1 add, 2 modify, 4 rename, 8 reparent, 16 delete) that commit and accept record. */
public class ChangeKindCalculatorTest {

    private final Map<UUID, UUID> parents = new HashMap<UUID, UUID>();
    private final Map<UUID, String> names = new HashMap<UUID, String>();
    private final Map<UUID, EObject> objects = new HashMap<UUID, EObject>();
    private final EObject folder = (EObject) IFolder.ITEM_TYPE.createItem();

    /**
     * getEObject falls back to the one shared folder, so two states compare as equal in content
     * unless a different object is put into objects for one of them.
     */
    private final ChangeKindCalculator calc = new ChangeKindCalculator() {
        protected UUID getParent(UUID state) {
            return parents.get(state);
        }

        protected String getName(UUID state) {
            return names.get(state);
        }

        protected EObject getEObject(UUID state) {
            return objects.getOrDefault(state, folder);
        }
    };

    /**
     * Records a new state with the given parent and name; the parent may be null.
     */
    private UUID state(UUID parent, String name) {
        UUID s = UUID.generate();
        parents.put(s, parent);
        names.put(s, name);
        return s;
    }

    private int kind(UUID before, UUID after) {
        return calc.calculateChangeKind(null, before, after);
    }

    @Test
    public void kindsFromStates() {
        UUID p1 = UUID.generate(), p2 = UUID.generate();
        UUID a = state(p1, "a");
        assertEquals(0, kind(null, null));
        assertEquals(1, kind(null, a));
        assertEquals(16, kind(a, null));
        assertEquals(0, kind(a, a));
        // Same parent and name but a different state gives only modify (2).
        assertEquals(2, kind(a, state(p1, "a")));
        assertEquals(4, kind(a, state(p1, "b")));
        assertEquals(8, kind(a, state(p2, "a")));
        // 12 is 4 for rename plus 8 for reparent.
        assertEquals(12, kind(a, state(p2, "b")));
        // A null parent counts as different from p1, giving reparent.
        assertEquals(8, kind(a, state(null, "a")));

        UUID edited = state(p1, "b");
        IFolder other = (IFolder) IFolder.ITEM_TYPE.createItem();
        other.setName("other");
        objects.put(edited, (EObject) other);
        // 6 is 4 for rename (the name becomes b) plus 2 for modify, because the object is a
        // different folder named other instead of the shared one.
        assertEquals(6, kind(a, edited));
    }
}
