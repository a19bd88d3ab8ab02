// Stand-in for the host platform: the mapping of a many-valued feature, whose values live in a
// child table.
package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.ecore.EStructuralFeature;

public class MultivaluedFeatureMap extends FeatureMap {

    private ChildTableMap childTableMap;

    /** {@code tableMap} is the table map of the owner of the feature. */
    public MultivaluedFeatureMap(EStructuralFeature feature, TableMap tableMap) {
        super(feature, tableMap);
    }

    public ChildTableMap getChildTableMap() {
        return childTableMap;
    }

    public void setChildTableMap(ChildTableMap childTableMap) {
        this.childTableMap = childTableMap;
    }

    /** The values are stored in the child table, so that is the table of this map. */
    @Override
    public TableMap getTableMap() {
        return childTableMap;
    }
}
