// Stand-in for the host platform: the mapping of a value onto a column.
package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmodel.Column;

public class ColumnMap {

    private final Column column;

    public ColumnMap(Column column) {
        this.column = column;
    }

    public Column getColumn() {
        return column;
    }

    public String getDbName() {
        return column.getDbName();
    }
}
