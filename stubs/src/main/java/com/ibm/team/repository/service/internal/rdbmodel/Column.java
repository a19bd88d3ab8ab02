// Stand-in for the host platform: a column of a table of the relational storage.
package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IColumn;

public class Column implements IColumn {

    private final String logicalName;
    private final String dbName;
    private String dbType;
    private boolean nullable;
    private String defaultValueLiteral;

    public Column(String logicalName, String dbName, String dbType, boolean nullable) {
        this.logicalName = logicalName;
        this.dbName = dbName;
        this.dbType = dbType;
        this.nullable = nullable;
    }

    public String getLogicalName() {
        return logicalName;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getDefaultValueLiteral() {
        return defaultValueLiteral;
    }

    public void setDefaultValueLiteral(String defaultValueLiteral) {
        this.defaultValueLiteral = defaultValueLiteral;
    }
}
