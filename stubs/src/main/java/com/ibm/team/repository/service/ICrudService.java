// Stand-in for the host platform: a service that creates, reads, updates and deletes items (and
// reads virtual resources) for REST requests.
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

public interface ICrudService {

    IItemHandle createItem(IItem item, Map<String, String[]> parameters) throws TeamRepositoryException;

    IItem readItem(IItemHandle handle, Map<String, String[]> parameters) throws TeamRepositoryException;

    IItemHandle updateItem(IItem item, Map<String, String[]> parameters) throws TeamRepositoryException;

    void deleteItem(IItemHandle handle, Map<String, String[]> parameters) throws TeamRepositoryException;

    List<IItem> readItemCol(IItemType itemType, Map<String, String[]> parameters) throws TeamRepositoryException;

    List<IVirtual> readVirtualCol(IVirtualType type, Map<String, String[]> parameters) throws TeamRepositoryException;

    IVirtual readVirtual(Location location) throws TeamRepositoryException;

    /** The serializer that writes the items this service reads. */
    ICrudSerializer getSerializer();
}
