// Stand-in for the host platform: the mediator service that writes the items of one class to the
// relational storage through the transaction's connection.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.Connection;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;

public interface IMediatorService {

    /** Saves a new state of an existing item. */
    void save(Connection conn, Item item) throws TeamRepositoryException;

    /** Saves the first state of a new item. */
    void saveNew(Connection conn, Item item) throws TeamRepositoryException;

    /** Saves the states of a new item, oldest first. */
    void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException;

    /** Replaces the current state of an item by the given new states. */
    void update(Connection conn, Item currentState, Item... newStates) throws TeamRepositoryException;

    void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent) throws TeamRepositoryException;

    void delete(Connection conn, ItemHandle itemHandle, ContributorHandle contributor) throws TeamRepositoryException;

    void importItem(Connection conn, Item item, ItemImportStatus status) throws TeamRepositoryException;

    void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status)
            throws TeamRepositoryException;

    void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status)
            throws TeamRepositoryException;
}
