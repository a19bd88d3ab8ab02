// Stand-in for the host platform: the item type of one item EClass. It knows the EClass of its
// items and of its handles, creates both through the model package's factory, and keeps the
// registry of all types by name and namespace and by EClass.
package com.ibm.team.repository.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public final class ItemType implements IItemType {

    private static final Map<String, ItemType> BY_NAME = new ConcurrentHashMap<String, ItemType>();
    private static final Map<EClass, ItemType> BY_ECLASS = new ConcurrentHashMap<EClass, ItemType>();

    /** The registry behind {@link IItemType.IRegistry#INSTANCE}. */
    public static final IItemType.IRegistry REGISTRY = new IItemType.IRegistry() {
        public IItemType getItemType(String name, String namespaceURI) {
            return BY_NAME.get(key(name, namespaceURI));
        }
    };

    private final EClass itemClass;
    private final EClass handleClass;

    /** Called by the model package that defines the type; registers it. */
    public ItemType(EClass itemClass, EClass handleClass) {
        this.itemClass = itemClass;
        this.handleClass = handleClass;
        BY_NAME.put(key(getName(), getNamespaceURI()), this);
        BY_ECLASS.put(itemClass, this);
        BY_ECLASS.put(handleClass, this);
    }

    private static String key(String name, String namespaceURI) {
        return namespaceURI + '#' + name;
    }

    /** The type whose item or handle EClass is {@code eClass}, or null. */
    public static ItemType forEClass(EClass eClass) {
        return BY_ECLASS.get(eClass);
    }

    public String getName() {
        return itemClass.getName();
    }

    public String getNamespaceURI() {
        return itemClass.getEPackage().getNsURI();
    }

    public EClass getItemEClass() {
        return itemClass;
    }

    public boolean isUnmanaged() {
        return RepositoryPackage.eINSTANCE.getUnmanagedItem().isSuperTypeOf(itemClass);
    }

    /** A new working copy with a new item id. */
    public IItem createItem() {
        Item item = (Item) EcoreUtil.create(itemClass);
        item.setItemId(UUID.generate());
        item.setWorkingCopy(true);
        return item;
    }

    public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
        ItemHandle handle = (ItemHandle) EcoreUtil.create(handleClass);
        handle.setItemId(itemId);
        handle.setStateId(stateId);
        return handle;
    }

    @Override
    public String toString() {
        return getNamespaceURI() + '#' + getName();
    }
}
