// Stand-in for the host platform: the mapping of the item model onto the tables and columns of the
// relational storage.
package com.ibm.team.repository.service.internal;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

public interface IMappingService {

    /** The database name of the column that holds the value at {@code path} of items of {@code type}. */
    String getColumnDbNameForPath(IItemType type, EStructuralFeature[] path) throws MappingException;

    /** The map of the value at {@code path} of items of {@code type}. */
    AbstractORMap getMapForPath(IItemType type, EStructuralFeature[] path) throws MappingException;

    /** The map of the items of {@code type}. */
    ItemTableMap getTableMapFor(IItemType type) throws MappingException;

    ItemTableMap getTableMapForEClass(EClass eClass) throws MappingException;

    /** The schema of the component with the given id. */
    Schema getSchema(String componentId) throws MappingException;
}
