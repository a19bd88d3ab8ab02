// Stand-in for the host platform: the mapping of the item model onto tables. The in-memory host
// keeps items as objects, not in tables, so there is no mapping to give.
package com.ibm.team.repository.service.internal.memory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

public class MemoryMappingService extends AbstractService implements IMappingService, IPersistentMappingService {

    private static UnsupportedOperationException noTables() {
        return new UnsupportedOperationException("The in-memory host keeps items without tables"); //$NON-NLS-1$
    }

    public String getColumnDbNameForPath(IItemType type, EStructuralFeature[] path) {
        throw noTables();
    }

    public AbstractORMap getMapForPath(IItemType type, EStructuralFeature[] path) {
        throw noTables();
    }

    public ItemTableMap getTableMapFor(IItemType type) {
        throw noTables();
    }

    public ItemTableMap getTableMapForEClass(EClass eClass) {
        throw noTables();
    }

    public Schema getSchema(String componentId) {
        throw noTables();
    }

    /** The repository's own schema: there is none. */
    public Schema getSchema() {
        throw noTables();
    }
}
