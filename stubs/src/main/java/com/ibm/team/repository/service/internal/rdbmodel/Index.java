// Stand-in for the host platform: an index (or primary key) over columns of a table.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Index {

    private final Table table;
    private final String name;
    private final List<Column> columns;
    private final boolean unique;

    public Index(Table table, String name, Column[] columns, boolean unique) {
        this.table = table;
        this.name = name;
        this.columns = Collections.unmodifiableList(Arrays.asList(columns.clone()));
        this.unique = unique;
    }

    public Table getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public boolean isUnique() {
        return unique;
    }
}
