// Stand-in for the host platform: a table of the relational storage, holding its columns by
// logical name and its indices.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public class Table {

    private final Schema schema;
    private final String logicalName;
    private final String dbName;
    private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
    private final List<Index> indices = new ArrayList<Index>();

    public Table(Schema schema, String logicalName, String dbName) {
        this.schema = schema;
        this.logicalName = logicalName;
        this.dbName = dbName;
    }

    public Schema getSchema() {
        return schema;
    }

    public String getLogicalName() {
        return logicalName;
    }

    public String getDbName() {
        return dbName;
    }

    /** The table name qualified by its schema. */
    public String getQualifiedName() {
        return schema.getDbName() + '.' + dbName;
    }

    public void addColumn(Column column) {
        columns.put(column.getLogicalName(), column);
    }

    /** The column of the given logical name, or null. */
    public Column findColumn(String logicalName) {
        return columns.get(logicalName);
    }

    /** The database name of the column of the given logical name, or null if there is none. */
    public String getColumnName(String logicalName) {
        Column column = findColumn(logicalName);
        return column == null ? null : column.getDbName();
    }

    /** The columns in the order they were added. */
    public java.util.Collection<Column> getColumns() {
        return columns.values();
    }

    public List<Index> getIndices() {
        return indices;
    }
}
