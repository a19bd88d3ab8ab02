// Stand-in for the source-control API library: helpers for versionable handles (new handles of the
// same item, handles for a type and ids), structural comparison of model objects, and the
// exception for a versionable that breaks a constraint of its model.
package com.ibm.team.scm.common.internal.util;

import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.VersionableHandle;

public final class SCMItemUtil {

    private SCMItemUtil() {
    }

    /** A new handle to the item of {@code handle}, with its state id if {@code withState}. */
    public static VersionableHandle newVersionableHandle(IVersionableHandle handle, boolean withState) {
        return (VersionableHandle) handle.getItemType().createItemHandle(handle.getItemId(), withState ? handle.getStateId() : null);
    }

    /** A handle of the versionable type {@code itemClass} (item or handle EClass). */
    public static IVersionableHandle createVersionableHandle(EClass itemClass, UUID itemId, UUID stateId) {
        return createVersionableHandle(ItemUtil.itemTypeFor(itemClass), itemId, stateId);
    }

    public static IVersionableHandle createVersionableHandle(IItemType type, UUID itemId, UUID stateId) {
        return (IVersionableHandle) type.createItemHandle(itemId, stateId);
    }

    /**
     * True when {@code a} and {@code b} are of the same class with equal values, contents and
     * referenced objects; with {@code ignoreInternalIds} the internal ids of helper objects are not
     * compared. Two nulls are identical, a null and an object are not.
     */
    public static boolean identical(EObject a, EObject b, final boolean ignoreInternalIds) {
        if (a == null || b == null) {
            return a == b;
        }
        EcoreUtil.EqualityHelper helper = new EcoreUtil.EqualityHelper() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean haveEqualFeature(EObject eObject1, EObject eObject2, EStructuralFeature feature) {
                if (ignoreInternalIds && feature == RepositoryPackage.eINSTANCE.getHelper_InternalId()) {
                    return true;
                }
                return super.haveEqualFeature(eObject1, eObject2, feature);
            }
        };
        return helper.equals(a, b);
    }

    /**
     * A hash of the values and contents of {@code object} that agrees with
     * {@link #identical(EObject, EObject, boolean)} with internal ids ignored.
     */
    public static int hashCode(EObject object) {
        if (object == null) {
            return 0;
        }
        int result = object.eClass().hashCode();
        for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
            if (feature == RepositoryPackage.eINSTANCE.getHelper_InternalId() || feature.isTransient() || !object.eIsSet(feature)) {
                continue;
            }
            Object value = object.eGet(feature);
            result = 31 * result + (value instanceof EObject ? hashCode((EObject) value) : valueHash(value));
        }
        return result;
    }

    private static int valueHash(Object value) {
        if (value instanceof List) {
            int result = 1;
            for (Object element : (List<?>) value) {
                result = 31 * result + (element instanceof EObject ? hashCode((EObject) element) : Objects.hashCode(element));
            }
            return result;
        }
        return Objects.hashCode(value);
    }

    /** The exception for {@code item} that breaks the constraints that {@code status} names. */
    public static PropertyConstraintException buildConstraintException(IVersionable item, IStatus status) {
        StringBuilder message = new StringBuilder();
        message.append("Versionable ").append(item.getName()).append(" (").append(item.getItemId().getUuidValue()).append("): "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        appendMessages(message, status);
        return new PropertyConstraintException(message.toString());
    }

    static void appendMessages(StringBuilder message, IStatus status) {
        if (status.isMultiStatus() && status.getChildren().length > 0) {
            String separator = ""; //$NON-NLS-1$
            for (IStatus child : status.getChildren()) {
                if (!child.isOK()) {
                    message.append(separator);
                    appendMessages(message, child);
                    separator = "; "; //$NON-NLS-1$
                }
            }
        } else {
            message.append(status.getMessage());
        }
    }
}
