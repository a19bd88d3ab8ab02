// Stand-in for the host platform: the mapping of one feature of the model: the columns that hold
// it and the maps of the features of its value.
package com.ibm.team.repository.service.internal.rdbmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class FeatureMap extends AbstractORMap {

    private final EStructuralFeature feature;
    private final TableMap tableMap;
    private final List<ColumnMap> columnMaps = new ArrayList<ColumnMap>();
    private final Map<EStructuralFeature, FeatureMap> featureMaps = new LinkedHashMap<EStructuralFeature, FeatureMap>();
    private ColumnMap referenceDiscriminatorColumn;

    public FeatureMap(EStructuralFeature feature, TableMap tableMap) {
        this.feature = feature;
        this.tableMap = tableMap;
    }

    public EStructuralFeature getFeature() {
        return feature;
    }

    /** The class of the referenced values, or null when the feature is not a reference. */
    public EClass getEReferenceType() {
        return feature instanceof EReference ? ((EReference) feature).getEReferenceType() : null;
    }

    @Override
    public TableMap getTableMap() {
        return tableMap;
    }

    /** For a reference to items: the column that holds the item type of the target, or null. */
    public ColumnMap getReferenceDiscriminatorColumn() {
        return referenceDiscriminatorColumn;
    }

    public void setReferenceDiscriminatorColumn(ColumnMap referenceDiscriminatorColumn) {
        this.referenceDiscriminatorColumn = referenceDiscriminatorColumn;
    }

    public List<ColumnMap> getColumnMaps() {
        return columnMaps;
    }

    public void addFeatureMap(FeatureMap featureMap) {
        featureMaps.put(featureMap.getFeature(), featureMap);
    }

    /** The maps of the features of this feature's value, in the order they were added. */
    public java.util.Collection<FeatureMap> getFeatureMaps() {
        return featureMaps.values();
    }

    /** The map of a feature of this feature's value, or null. */
    public FeatureMap getFeatureMap(EStructuralFeature childFeature) {
        return featureMaps.get(childFeature);
    }
}
