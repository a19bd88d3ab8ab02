// Stand-in for the host platform: rewrites the stored rows of an item state. That needs the
// relational storage, which the in-memory host does not have.
package com.ibm.team.repository.service.internal.dataaccess.write2;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

public class UpdateItem {

    private final EClass eClass;

    public UpdateItem(ItemTableMap tableMap, EClass eClass, SaveItem saveItem, int constraintValidation,
            IDbProvider provider, boolean usingHashValuesForJPIURLS) {
        this.eClass = eClass;
    }

    public void updateItem(Item oldState, Item newState, IRowReceiver receiver) {
        throw new UnsupportedOperationException("No relational storage for " + eClass.getName() //$NON-NLS-1$
                + " items in the in-memory host"); //$NON-NLS-1$
    }
}
