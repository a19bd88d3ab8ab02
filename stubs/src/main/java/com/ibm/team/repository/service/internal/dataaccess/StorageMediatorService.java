// Stand-in for the host platform: the base mediator service of an item class. Writing rows needs
// the relational storage, which the in-memory host does not have, so every call says so.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.Connection;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;

public class StorageMediatorService implements IMediatorService {

    private final EClass eClass;

    public StorageMediatorService(EClass eClass) {
        this.eClass = eClass;
    }

    private UnsupportedOperationException noStorage() {
        return new UnsupportedOperationException("No relational storage for " + eClass.getName() //$NON-NLS-1$
                + " items in the in-memory host"); //$NON-NLS-1$
    }

    public void save(Connection conn, Item item) {
        throw noStorage();
    }

    public void saveNew(Connection conn, Item item) {
        throw noStorage();
    }

    public void saveNew(Connection conn, List<Item> statesOfNewItem) {
        throw noStorage();
    }

    public void update(Connection conn, Item currentState, Item... newStates) {
        throw noStorage();
    }

    public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent) {
        throw noStorage();
    }

    public void delete(Connection conn, ItemHandle itemHandle, ContributorHandle contributor) {
        throw noStorage();
    }

    public void importItem(Connection conn, Item item, ItemImportStatus status) {
        throw noStorage();
    }

    public void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status) {
        throw noStorage();
    }

    public void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus status) {
        throw noStorage();
    }
}
