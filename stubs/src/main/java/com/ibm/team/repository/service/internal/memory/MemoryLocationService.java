// Stand-in for the host platform: resolves the location of an item in this repository: by item id
// (and state id), or by name (its "userId", else its "name", as Location.namedLocation makes it).
// Locations of types this host does not know, of virtual resources and item paths name no item
// here.
package com.ibm.team.repository.service.internal.memory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;

public class MemoryLocationService extends AbstractService implements ILocationService {

    /** The handle of the item (or, when the location has a state id, of the state) that the location names. */
    public IItemHandle resolveItem(final Location location, final String[] properties) throws TeamRepositoryException {
        if (location.isItemPath()) {
            throw new ItemNotFoundException("No item path is resolved here: " + location); //$NON-NLS-1$
        }
        final IItemType type;
        try {
            type = location.getItemType();
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new ItemNotFoundException("The location names no item of this repository: " + location); //$NON-NLS-1$
        }
        return runInTransaction(true, () -> {
            if (location.isItemName()) {
                MemoryTransactionService tx = (MemoryTransactionService) getService(IInternalTransactionService.class);
                for (Item item : tx.currentItems(ItemUtil.getTypeEClass(type))) {
                    if (location.getItemName().equals(nameOf(item))) {
                        return item.getItemHandle();
                    }
                }
                throw new ItemNotFoundException("No item is named by " + location); //$NON-NLS-1$
            }
            IItemHandle handle = location.getItemHandle();
            IRepositoryItemService items = getService(IRepositoryItemService.class);
            if (handle.hasStateId()) {
                return items.fetchStates2(new IItemHandle[] { handle }, properties)[0].getStateHandle();
            }
            IItem item = items.fetchItem(handle, properties);
            return item.getItemHandle();
        });
    }

    /** The item's "userId", else its "name" (null when it has neither). */
    private static String nameOf(Item item) {
        EObject object = (EObject) item;
        for (String featureName : new String[] { "userId", "name" }) { //$NON-NLS-1$ //$NON-NLS-2$
            EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
            if (feature != null && object.eGet(feature) instanceof String) {
                return (String) object.eGet(feature);
            }
        }
        return null;
    }
}
