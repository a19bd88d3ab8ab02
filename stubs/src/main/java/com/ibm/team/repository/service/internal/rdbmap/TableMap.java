// Stand-in for the host platform: the mapping of a class of the model onto a table, holding the
// maps of its features.
package com.ibm.team.repository.service.internal.rdbmap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.service.internal.rdbmodel.Table;

public class TableMap extends AbstractORMap {

    private final Table table;
    private final Map<EStructuralFeature, FeatureMap> featureMaps = new LinkedHashMap<EStructuralFeature, FeatureMap>();

    public TableMap(Table table) {
        this.table = table;
    }

    @Override
    public TableMap getTableMap() {
        return this;
    }

    public Table getTable() {
        return table;
    }

    public String getQualifiedName() {
        return table.getQualifiedName();
    }

    public void addFeatureMap(FeatureMap featureMap) {
        featureMaps.put(featureMap.getFeature(), featureMap);
    }

    /** The maps of the features this table maps, in the order they were added. */
    public java.util.Collection<FeatureMap> getFeatureMaps() {
        return featureMaps.values();
    }

    /** The map of the given feature, or null when this table does not map it. */
    public FeatureMap getFeatureMap(EStructuralFeature feature) {
        return featureMaps.get(feature);
    }
}
