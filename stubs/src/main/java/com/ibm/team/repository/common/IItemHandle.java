// Stand-in for the host platform: a reference to an item by its item id and, optionally, state id.
package com.ibm.team.repository.common;

public interface IItemHandle {

    UUID getItemId();

    UUID getStateId();

    boolean hasStateId();

    IItemType getItemType();

    /** True for handles of unmanaged items (stored without a state history). */
    boolean isUnmanaged();

    boolean sameItemId(IItemHandle other);

    boolean sameStateId(IItemHandle other);

    /** The full state this handle carries, or null. */
    IItem getFullState();

    boolean hasFullState();

    /** Makes this handle immutable. */
    void protect();
}
