// Stand-in for the host platform: the table that holds the values of a many-valued feature, keyed
// by the row of its parent and of the root item.
package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmodel.Table;

public class ChildTableMap extends TableMap {

    private final FeatureMap featureMap;
    private final ColumnMap parentKeyColumn;
    private final ColumnMap rootKeyColumn;
    private ColumnMap positionColumn;

    public ChildTableMap(Table table, FeatureMap featureMap, ColumnMap parentKeyColumn, ColumnMap rootKeyColumn) {
        super(table);
        this.featureMap = featureMap;
        this.parentKeyColumn = parentKeyColumn;
        this.rootKeyColumn = rootKeyColumn;
    }

    /** The map of the feature whose values this table holds. */
    public FeatureMap getFeatureMap() {
        return featureMap;
    }

    public ColumnMap getParentKeyColumn() {
        return parentKeyColumn;
    }

    public ColumnMap getRootKeyColumn() {
        return rootKeyColumn;
    }

    /** The column that keeps the position of each value in its list, or null when positions are not kept. */
    public ColumnMap getPositionColumn() {
        return positionColumn;
    }

    public void setPositionColumn(ColumnMap positionColumn) {
        this.positionColumn = positionColumn;
    }
}
