// Stand-in for the host platform: keeps the items of a migration that wait for other items.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IMigrationDataStore {

    /** Keeps {@code item} to be saved later. */
    void storeNewDeferredItem(IItem item, boolean isCurrent, IUnknownProperties unknownProperties)
            throws TeamRepositoryException;

    /** Records that the old item {@code original} is replaced by {@code replacement}. */
    void storeNewReplacement(IDynamicItemHandle original, IItemHandle replacement) throws TeamRepositoryException;
}
