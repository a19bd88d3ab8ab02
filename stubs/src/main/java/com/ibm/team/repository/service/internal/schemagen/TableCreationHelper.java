// Stand-in for the host platform: adds tables, columns, indices and primary keys to the schema
// model of a component.
package com.ibm.team.repository.service.internal.schemagen;

import org.eclipse.emf.ecore.EDataType;

import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

public class TableCreationHelper {

    private final GenerationContext context;

    public TableCreationHelper(GenerationContext context) {
        this.context = context;
    }

    /** A new table of the given logical name in {@code schema}; its name in the database is the same. */
    public Table createTable(Schema schema, String logicalName) {
        Table table = new Table(schema, logicalName, logicalName);
        schema.addTable(table);
        return table;
    }

    public Column createColumn(Table table, EDataType dataType, String logicalName, boolean nullable) {
        return add(table, new Column(logicalName, logicalName, context.getMapper().getColumnType(dataType), nullable));
    }

    public Column createStringColumn(Table table, String logicalName, int length, boolean nullable) {
        String type = context.getMapper().getStringColumnType(length);
        return add(table, new Column(logicalName, logicalName, type, nullable));
    }

    public Index addIndex(Table table, Column[] columns, String name, boolean unique) {
        Index index = new Index(table, name, columns, unique);
        table.getIndices().add(index);
        return index;
    }

    /** The primary key, kept as a unique index named after the table. */
    public Index addPrimaryKey(Table table, Column[] columns) {
        return addIndex(table, columns, table.getDbName() + "_PK", true); //$NON-NLS-1$
    }

    private static Column add(Table table, Column column) {
        table.addColumn(column);
        return column;
    }
}
