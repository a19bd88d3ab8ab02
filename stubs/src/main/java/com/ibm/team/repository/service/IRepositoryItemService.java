// Stand-in for the host platform: the item service that stores and fetches items by item id and
// state id.
package com.ibm.team.repository.service;

import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemService {

    /** Fetch every property of the item. */
    String[] COMPLETE = null;

    void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException;

    void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException;

    IAuditableHandle[] fetchAllStates(IAuditableHandle itemHandle) throws TeamRepositoryException;

    IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore)
            throws TeamRepositoryException;

    IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException;

    IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException;

    IFetchResult fetchItemsPermissionAware(IItemHandle[] itemHandles, String[] properties)
            throws TeamRepositoryException;

    IAuditable fetchState(IAuditableHandle itemStateHandle, String[] properties) throws TeamRepositoryException;

    IAuditable[] fetchStates(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    IItem[] fetchStates2(IItemHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    IFetchResult fetchStatesPermissionAware(IAuditableHandle[] itemStateHandles, String[] properties)
            throws TeamRepositoryException;

    IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException;

    boolean itemExists(IItemHandle itemHandle) throws TeamRepositoryException;

    void itemsModifiedInTxn(Object filter, List<IItemHandle> itemsSaved, List<IItemHandle> itemsDeleted)
            throws TeamRepositoryException;

    <T extends IManagedItem> T saveItem(T itemWorkingCopy) throws TeamRepositoryException;

    IItemHandle saveItemInTxn(IItem workingCopy) throws TeamRepositoryException;

    List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException;
}
