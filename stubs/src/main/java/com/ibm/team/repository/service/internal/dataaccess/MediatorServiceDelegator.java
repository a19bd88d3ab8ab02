// Stand-in for the host platform: a mediator service that hands every call to another one;
// subclasses add to some of the calls.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.Connection;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;

public class MediatorServiceDelegator implements IMediatorService {

    protected final IMediatorService delegate;

    public MediatorServiceDelegator(IMediatorService delegate) {
        this.delegate = delegate;
    }

    public void save(Connection conn, Item item) throws TeamRepositoryException {
        delegate.save(conn, item);
    }

    public void saveNew(Connection conn, Item item) throws TeamRepositoryException {
        delegate.saveNew(conn, item);
    }

    public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
        delegate.saveNew(conn, statesOfNewItem);
    }

    public void update(Connection conn, Item currentState, Item... newStates) throws TeamRepositoryException {
        delegate.update(conn, currentState, newStates);
    }

    public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent)
            throws TeamRepositoryException {
        delegate.updateState(conn, oldItem, newItem, isCurrent);
    }

    public void delete(Connection conn, ItemHandle itemHandle, ContributorHandle contributor)
            throws TeamRepositoryException {
        delegate.delete(conn, itemHandle, contributor);
    }

    public void importItem(Connection conn, Item item, ItemImportStatus status) throws TeamRepositoryException {
        delegate.importItem(conn, item, status);
    }

    public void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status)
            throws TeamRepositoryException {
        delegate.importAuditableCurrent(conn, auditable, status);
    }

    public void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status)
            throws TeamRepositoryException {
        delegate.importNewAuditableCurrent(conn, auditable, status);
    }
}
