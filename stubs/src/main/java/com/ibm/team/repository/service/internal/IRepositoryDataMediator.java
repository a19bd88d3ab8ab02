// Stand-in for the host platform: the data mediator of one transaction, through which the host
// reads and writes items; it keeps the changes of the transaction until it ends.
package com.ibm.team.repository.service.internal;

import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

public interface IRepositoryDataMediator {

    /** Receives the changes made in the transaction so far. */
    interface PendingChangesVisitor {

        void acceptState(IItem state, boolean isLatest);

        void acceptDelete(IItemHandle handle);
    }

    /** Fetch every property. */
    String[] COMPLETE = null;

    void visitPendingChanges(PendingChangesVisitor visitor);

    /**
     * Saves {@code item} in this transaction as a new state of its item, modified by
     * {@code modifiedBy}, and answers the new state id.
     */
    UUID saveItemInTxn(IItem item, IContributorHandle modifiedBy, IInternalContentService contentService)
            throws TeamRepositoryException;

    Item fetchState(IItemHandle stateHandle, String[] properties) throws TeamRepositoryException;

    List<Item> fetchStates(List<? extends IItemHandle> stateHandles, String[] properties)
            throws TeamRepositoryException;

    List<Item> fetchItems(List<? extends IItemHandle> itemHandles) throws TeamRepositoryException;

    /** The current state of the item if this transaction has it at hand, or null. */
    Item fetchItemIfCached(IItemHandle itemHandle) throws TeamRepositoryException;

    boolean contentExists(UUID contentId) throws TeamRepositoryException;

    IRepositoryRoot getRepositoryRoot(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService)
            throws TeamRepositoryException;

    /** Makes the transaction's view hold {@code state} as a state of its item. */
    void updateCachesWithPendingState(Item state, Item previousState, boolean isCurrent, boolean isDeleted)
            throws TeamRepositoryException;
}
