// Stand-in for the host platform: the data store of a migration, in memory: copies of the item
// states kept to be saved later (with whether each was current), by item, and the replacement
// recorded for each old item.
package com.ibm.team.repository.service.internal.memory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationDataStore;

public class MemoryMigrationDataStore implements IMigrationDataStore, IInternalMigrationDataStore {

    private final Map<UUID, List<ExportedAuditable>> deferred = new LinkedHashMap<UUID, List<ExportedAuditable>>();
    private final Map<String, IItemHandle> replacements = new LinkedHashMap<String, IItemHandle>();

    /** The unknown properties are not kept: the deferred item is saved as it is. */
    public synchronized void storeNewDeferredItem(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) {
        ExportedAuditable state = ExportFactory.eINSTANCE.createExportedAuditable();
        state.setItem(EcoreUtil.copy((EObject) item));
        state.setCurrent(isCurrent);
        deferred.computeIfAbsent(item.getItemId(), k -> new ArrayList<ExportedAuditable>()).add(state);
    }

    public synchronized void storeNewReplacement(IDynamicItemHandle original, IItemHandle replacement) {
        replacements.put(key(original), replacement);
    }

    private static String key(IDynamicItemHandle h) {
        return h.getTypeNamespace() + '.' + h.getTypeName() + '/' + h.getItemId();
    }

    public synchronized IItemHandle[] fetchDeferredItemStates(IItemHandle itemHandle) {
        List<IItemHandle> result = new ArrayList<IItemHandle>();
        for (ExportedAuditable state : deferred.getOrDefault(itemHandle.getItemId(), new ArrayList<ExportedAuditable>())) {
            IItem item = (IItem) state.getItem();
            result.add(item.getItemType().createItemHandle(item.getItemId(), item.getStateId()));
        }
        return result.toArray(new IItemHandle[result.size()]);
    }

    public synchronized ExportedAuditable fetchDeferredItemState(IItemHandle stateHandle) throws TeamRepositoryException {
        for (ExportedAuditable state : deferred.getOrDefault(stateHandle.getItemId(), new ArrayList<ExportedAuditable>())) {
            if (Objects.equals(((IItem) state.getItem()).getStateId(), stateHandle.getStateId())) {
                return state;
            }
        }
        throw new ItemNotFoundException(stateHandle);
    }
}
