// Stand-in for the host platform: helpers over items, handles and their types.
package com.ibm.team.repository.common.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.HelperType;
import com.ibm.team.repository.common.model.ItemType;

public final class ItemUtil {

    /** The state id that marks a deleted state. */
    public static final UUID DELETED_UUID = UUID.valueOf("_AAAAAAAAAAAAAAAAAAAAAA"); //$NON-NLS-1$

    /** Orders objects by the id that {@link #getId(Object)} gives (nulls first). */
    @SuppressWarnings("rawtypes")
    public abstract static class AbstractIdComparator implements Comparator {

        protected abstract UUID getId(Object o);

        public int compare(Object o1, Object o2) {
            UUID id1 = getId(o1);
            UUID id2 = getId(o2);
            if (id1 == null || id2 == null) {
                return id1 == id2 ? 0 : id1 == null ? -1 : 1;
            }
            return id1.compareTo(id2);
        }
    }

    /** Orders handles by item id. */
    public static final Comparator<Object> itemIdComparator = new AbstractIdComparator() {
        @Override
        protected UUID getId(Object o) {
            return ((IItemHandle) o).getItemId();
        }
    };

    private ItemUtil() {
    }

    /** The item type whose item or handle EClass is {@code eClass}, or null. */
    public static ItemType itemTypeFor(EClass eClass) {
        return ItemType.forEClass(eClass);
    }

    public static ItemType itemTypeFor(String name, String namespaceURI) {
        return (ItemType) IItemType.IRegistry.INSTANCE.getItemType(name, namespaceURI);
    }

    public static IHelperType helperTypeFor(EClass eClass) {
        return new HelperType(eClass);
    }

    /** The item EClass of {@code type}. */
    public static EClass getTypeEClass(IItemType type) {
        return ((ItemType) type).getItemEClass();
    }

    /** The EClass {@code name} of the package {@code namespaceURI}, or null. */
    public static EClass getEClass(String name, String namespaceURI) {
        EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
        EClassifier classifier = ePackage == null ? null : ePackage.getEClassifier(name);
        return classifier instanceof EClass ? (EClass) classifier : null;
    }

    /** The class a reference points to. */
    public static EClass getTargetClassIfFacade(EReference reference) {
        return reference.getEReferenceType();
    }

    /** True if the feature is stored (not transient). */
    public static boolean isPersistent(EClass eClass, EStructuralFeature feature) {
        return !feature.isTransient();
    }

    /** Parses "namespace.Name" into the item type; throws IllegalArgumentException if unknown. */
    public static ItemType string2ItemType(String typeString) {
        int dot = typeString.lastIndexOf('.');
        ItemType type = dot < 0 ? null : itemTypeFor(typeString.substring(dot + 1), typeString.substring(0, dot));
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + typeString); //$NON-NLS-1$
        }
        return type;
    }

    public static IItemHandle createItemHandle(IItemType type, UUID itemId, UUID stateId) {
        return type.createItemHandle(itemId, stateId);
    }

    /** A new handle of the same type and item id; with {@code withState} also the state id. */
    public static IItemHandle newItemHandle(IItemHandle handle, boolean withState) {
        return handle.getItemType().createItemHandle(handle.getItemId(), withState ? handle.getStateId() : null);
    }

    /** True if both refer to the same item (same type and item id), or both are null. */
    public static boolean equivItemRef(IItemHandle h1, IItemHandle h2) {
        if (h1 == null || h2 == null) {
            return h1 == h2;
        }
        return h1.getItemType().equals(h2.getItemType()) && h1.sameItemId(h2);
    }

    /** True if a handle of the same item is in {@code handles}. */
    public static boolean itemInCollection(IItemHandle handle, Collection<? extends IItemHandle> handles) {
        for (IItemHandle h : handles) {
            if (equivItemRef(handle, h)) {
                return true;
            }
        }
        return false;
    }

    /** The item handles of {@code items}. */
    @SuppressWarnings("unchecked")
    public static <H extends IItemHandle, I extends IItem> Collection<H> itemsToHandles(Collection<I> items) {
        List<H> handles = new ArrayList<H>(items.size());
        for (I item : items) {
            handles.add((H) item.getItemHandle());
        }
        return handles;
    }

}
