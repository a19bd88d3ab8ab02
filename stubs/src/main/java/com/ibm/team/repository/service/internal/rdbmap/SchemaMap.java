// Stand-in for the host platform: the mapping of a component's model onto its schema: the schema
// and the table map of each item class.
package com.ibm.team.repository.service.internal.rdbmap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.service.internal.rdbmodel.Schema;

public class SchemaMap {

    private final Schema schema;
    private final Map<EClass, ItemTableMap> tableMaps = new LinkedHashMap<EClass, ItemTableMap>();

    public SchemaMap(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    public void addTableMap(EClass eClass, ItemTableMap tableMap) {
        tableMaps.put(eClass, tableMap);
    }

    /** The table map of the item class, or null when it is not mapped. */
    public ItemTableMap getTableMap(EClass eClass) {
        return tableMaps.get(eClass);
    }
}
