// Stand-in for the source-control API library: the EMF package of the data-transfer objects that
// callers treat as EMF objects (copied with EcoreUtil, marshalled); its factory creates them.
package com.ibm.team.scm.common.internal.dto.impl;

import java.util.function.Supplier;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.repository.common.model.impl.ModelPackage;

public final class ScmDtoPackage extends ModelPackage {

    public static final ScmDtoPackage eINSTANCE = new ScmDtoPackage();

    private ScmDtoPackage() {
        super("scmdto", "com.ibm.team.scm.dto"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Adds the class of a data-transfer object. Each feature is written "name" (any value),
     * "name*" (a list of values) or "name:int", "name:long", "name:boolean", optionally followed by
     * "=default".
     */
    public static EClass define(String name, Supplier<? extends EObject> creator, String... features) {
        return eINSTANCE.defineClass(name, creator, features);
    }

    private synchronized EClass defineClass(String name, Supplier<? extends EObject> creator, String... features) {
        EClass eClass = newClass(name, creator);
        EcorePackage ecore = EcorePackage.eINSTANCE;
        for (String feature : features) {
            String spec = feature;
            String defaultValue = null;
            int eq = spec.indexOf('=');
            if (eq >= 0) {
                defaultValue = spec.substring(eq + 1);
                spec = spec.substring(0, eq);
            }
            boolean many = spec.endsWith("*"); //$NON-NLS-1$
            if (many) {
                spec = spec.substring(0, spec.length() - 1);
            }
            EClassifier type = ecore.getEJavaObject();
            int colon = spec.indexOf(':');
            if (colon >= 0) {
                String typeName = spec.substring(colon + 1);
                spec = spec.substring(0, colon);
                type = typeName.equals("int") ? ecore.getEInt() //$NON-NLS-1$
                        : typeName.equals("long") ? ecore.getELong() : ecore.getEBoolean(); //$NON-NLS-1$
            }
            EAttribute attribute = newAttribute(eClass, spec, type, many);
            if (many) {
                attribute.setUnique(false);
            }
            if (defaultValue != null) {
                attribute.setDefaultValueLiteral(defaultValue);
            }
        }
        return eClass;
    }
}
