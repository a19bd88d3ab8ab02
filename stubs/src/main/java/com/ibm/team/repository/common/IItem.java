// Stand-in for the host platform: a stored item: its state plus the modification data.
package com.ibm.team.repository.common;

import java.sql.Timestamp;
import java.util.Date;

public interface IItem extends IItemHandle {

    /** A handle to this item, without state id. */
    IItemHandle getItemHandle();

    /** A handle to this state of the item (item id and state id). */
    IItemHandle getStateHandle();

    /** A mutable copy of this item with the same item and state id. */
    IItem getWorkingCopy();

    boolean isWorkingCopy();

    boolean isComplete();

    /** When this state was saved (the repository keeps it as a Timestamp). */
    Timestamp getModified();

    /** The same as {@link #getModified()}. */
    Date modified();

    /** This item if it is an instance of {@code adapter}, else null. */
    Object getAdapter(Class<?> adapter);

    IContributorHandle getModifiedBy();

    UUID getContextId();

    void setContextId(UUID contextId);
}
