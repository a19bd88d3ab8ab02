// Stand-in for the source-control API library: the selected states of a configuration by item id,
// with the parent and name of each selection.
package com.ibm.team.scm.common.internal.util;

import java.util.Set;

import com.ibm.team.repository.common.UUID;

public interface ISelectionTable {

    int size();

    Set<UUID> getItemIds();

    /** The ids of the items whose selection has all the bits of {@code selectionFlags}. */
    Set<UUID> getItemIds(int selectionFlags);

    UUID getState(UUID itemId);

    String getName(UUID itemId);

    UUID getParentId(UUID itemId);
}
