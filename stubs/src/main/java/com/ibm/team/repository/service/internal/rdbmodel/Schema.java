// Stand-in for the host platform: a schema of the relational storage, holding its tables by
// logical name.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public class Schema {

    private final String dbName;
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();

    public Schema(String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }

    public void addTable(Table table) {
        tables.put(table.getLogicalName(), table);
    }

    /** The tables in the order they were added. */
    public java.util.Collection<Table> getTables() {
        return tables.values();
    }

    /** The table of the given logical name; throws if the schema has none. */
    public Table getTable(String logicalName) throws MappingException {
        Table table = tables.get(logicalName);
        if (table == null) {
            throw new MappingException("No table " + logicalName + " in schema " + dbName); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return table;
    }
}
