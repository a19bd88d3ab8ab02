// Stand-in for the host platform: writes the rows of one item class to the relational storage.
package com.ibm.team.repository.service.internal.dataaccess.write2;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

public class SaveItem {

    private final EClass eClass;
    private final ItemTableMap tableMap;

    SaveItem(EClass eClass, ItemTableMap tableMap) {
        this.eClass = eClass;
        this.tableMap = tableMap;
    }

    public EClass getEClass() {
        return eClass;
    }

    public ItemTableMap getTableMap() {
        return tableMap;
    }
}
