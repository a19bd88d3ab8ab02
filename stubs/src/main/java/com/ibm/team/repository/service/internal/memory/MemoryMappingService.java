// Stand-in for the host platform: the mapping of the item model onto the tables of the relational
// storage, as the metadata provider of each model package made it.
package com.ibm.team.repository.service.internal.memory;

import java.util.Arrays;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public class MemoryMappingService extends AbstractService implements IMappingService, IPersistentMappingService {

    private MemoryMetadataProviderManager manager() {
        return (MemoryMetadataProviderManager) getService(IComponentMetadataProviderManagerService.class);
    }

    /** The name of the column that holds the single value at the end of the path. */
    public String getColumnDbNameForPath(IItemType type, EStructuralFeature[] path) throws MappingException {
        AbstractORMap map = getMapForPath(type, path);
        if (!(map instanceof FeatureMap) || map instanceof MultivaluedFeatureMap || ((FeatureMap) map).getColumnMaps().isEmpty()) {
            throw new MappingException("No single column at " + Arrays.toString(path) + " of " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ((FeatureMap) map).getColumnMaps().get(0).getDbName();
    }

    /**
     * Follows the path from the table map of the type: a feature of a table map, of a contained
     * value or of a reference (its item and state id), or of the values in a child table. The map
     * of a many-valued feature answers its child table as its table map.
     */
    public AbstractORMap getMapForPath(IItemType type, EStructuralFeature[] path) throws MappingException {
        AbstractORMap map = getTableMapFor(type);
        for (EStructuralFeature feature : path) {
            FeatureMap next;
            if (map instanceof MultivaluedFeatureMap) {
                next = ((MultivaluedFeatureMap) map).getChildTableMap().getFeatureMap(feature);
            } else if (map instanceof FeatureMap) {
                next = ((FeatureMap) map).getFeatureMap(feature);
            } else {
                next = ((TableMap) map).getFeatureMap(feature);
            }
            if (next == null) {
                throw new MappingException("No map for " + Arrays.toString(path) + " of " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            map = next;
        }
        return map;
    }

    public ItemTableMap getTableMapFor(IItemType type) throws MappingException {
        return getTableMapForEClass(ItemUtil.getTypeEClass(type));
    }

    public ItemTableMap getTableMapForEClass(EClass eClass) throws MappingException {
        ItemTableMap map = manager().ormProvider(eClass.getEPackage().getNsURI()).getSchemaMap().getTableMap(eClass);
        if (map == null) {
            throw new MappingException("No table for " + eClass.getName()); //$NON-NLS-1$
        }
        return map;
    }

    public Schema getSchema(String componentId) throws MappingException {
        return manager().getSchema(componentId);
    }

    /** The repository's own schema. */
    public Schema getSchema() {
        return manager().getSchema(RepositoryPackage.eNS_URI);
    }
}
