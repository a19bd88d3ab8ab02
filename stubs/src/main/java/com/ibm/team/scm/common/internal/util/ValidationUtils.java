// Stand-in for the source-control API library: checks of items against the constraints of their
// model before they are saved, and the cutting of string values to the length that a property's
// type allows (the maxLength facet of the attribute's data type, which the model validator
// enforces too).
package com.ibm.team.scm.common.internal.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.PropertyConstraintException;

public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** Throws PropertyConstraintException when {@code item} breaks a constraint of its model. */
    public static void checkPropertyConstraints(IItem item) throws PropertyConstraintException {
        IStatus status = IItemValidator.INSTANCE.validateConstraints(item);
        if (!status.isOK()) {
            StringBuilder message = new StringBuilder();
            message.append(item.getItemType().getName()).append(' ').append(item.getItemId().getUuidValue()).append(": "); //$NON-NLS-1$
            SCMItemUtil.appendMessages(message, status);
            throw new PropertyConstraintException(message.toString());
        }
    }

    /** {@code value} cut to the length that property {@code property} of {@code type} allows. */
    public static String truncate(IItemType type, String property, String value) {
        return truncate(ItemUtil.getTypeEClass(type), property, value);
    }

    public static String truncate(IHelperType type, String property, String value) {
        return truncate(ItemUtil.getEClass(type.getName(), type.getNamespaceURI()), property, value);
    }

    private static String truncate(EClass eClass, String property, String value) {
        if (value == null || eClass == null) {
            return value;
        }
        EStructuralFeature feature = eClass.getEStructuralFeature(property);
        if (!(feature instanceof EAttribute)) {
            throw new IllegalArgumentException("No property " + property + " in " + eClass.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        int max = ExtendedMetaData.INSTANCE.getMaxLengthFacet(((EAttribute) feature).getEAttributeType());
        if (max < 0 || value.length() <= max) {
            return value;
        }
        int end = max;
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }
}
