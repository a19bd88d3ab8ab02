// Stand-in for the host platform: creates the row writer of an item class.
package com.ibm.team.repository.service.internal.dataaccess.write2;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

public class SaveItemFactory {

    public SaveItem getSaveItem(EClass eClass, ItemTableMap tableMap, boolean isCurrent, IDbProvider provider,
            boolean usingHashValuesForJPIURLS) {
        return new SaveItem(eClass, tableMap);
    }
}
