// Stand-in for the host platform: EMF helpers for the objects contained in items.
package com.ibm.team.repository.service.internal.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.model.Helper;

public final class ItemEmfUtils {

    private ItemEmfUtils() {
    }

    /**
     * A copy of {@code object} without transient features and without the storage ids (internal
     * ids) of it and of the helper objects it contains.
     */
    public static EObject copyPersistentExceptInternalId(EObject object) {
        EcoreUtil.Copier copier = new EcoreUtil.Copier() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void copyAttribute(org.eclipse.emf.ecore.EAttribute attribute, EObject from, EObject to) {
                if (!attribute.isTransient()) {
                    super.copyAttribute(attribute, from, to);
                }
            }
        };
        EObject copy = copier.copy(object);
        copier.copyReferences();
        for (EObject o : copier.values()) {
            if (o instanceof Helper) {
                ((Helper) o).setInternalId(null);
            }
        }
        return copy;
    }
}
