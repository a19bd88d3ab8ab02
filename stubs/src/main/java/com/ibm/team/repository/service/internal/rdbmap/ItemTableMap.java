// Stand-in for the host platform: the table map of an item class.
package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmodel.Table;

public class ItemTableMap extends TableMap {

    public ItemTableMap(Table table) {
        super(table);
    }
}
