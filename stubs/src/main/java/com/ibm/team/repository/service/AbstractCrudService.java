// Stand-in for the host platform: the base of the CRUD services. Reading an item fetches it from
// the item service; every other operation is refused unless a subclass answers it.
package com.ibm.team.repository.service;

import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractCrudService extends AbstractService implements ICrudService {

    private UnsupportedOperationException refused(String operation) {
        return new UnsupportedOperationException(getClass().getName() + " does not " + operation); //$NON-NLS-1$
    }

    protected IRepositoryItemService getItemService() {
        return getService(IRepositoryItemService.class);
    }

    public IItemHandle createItem(IItem item, Map<String, String[]> parameters) throws TeamRepositoryException {
        throw refused("create items"); //$NON-NLS-1$
    }

    public IItem readItem(IItemHandle handle, Map<String, String[]> parameters) throws TeamRepositoryException {
        return getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    public IItemHandle updateItem(IItem item, Map<String, String[]> parameters) throws TeamRepositoryException {
        throw refused("update items"); //$NON-NLS-1$
    }

    public void deleteItem(IItemHandle handle, Map<String, String[]> parameters) throws TeamRepositoryException {
        throw refused("delete items"); //$NON-NLS-1$
    }

    public List<IItem> readItemCol(IItemType itemType, Map<String, String[]> parameters)
            throws TeamRepositoryException {
        throw refused("read item collections"); //$NON-NLS-1$
    }

    public List<IVirtual> readVirtualCol(IVirtualType type, Map<String, String[]> parameters)
            throws TeamRepositoryException {
        throw refused("read virtual collections"); //$NON-NLS-1$
    }

    public IVirtual readVirtual(Location location) throws TeamRepositoryException {
        throw refused("read virtual resources"); //$NON-NLS-1$
    }

    public ICrudSerializer getSerializer() {
        return new BaseCrudSerializer(this, getRequestRepositoryURL());
    }
}
