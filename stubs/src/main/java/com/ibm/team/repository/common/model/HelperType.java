// Stand-in for the host platform: the type of a helper EClass, named by the EClass and found in
// the EMF package registry.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

import com.ibm.team.repository.common.IHelperType;

public final class HelperType implements IHelperType {

    public static final IHelperType.IRegistry REGISTRY = new IHelperType.IRegistry() {
        public IHelperType getHelperType(String name, String namespaceURI) {
            EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
            EClassifier classifier = ePackage == null ? null : ePackage.getEClassifier(name);
            return classifier instanceof EClass ? new HelperType((EClass) classifier) : null;
        }
    };

    private final EClass eClass;

    public HelperType(EClass eClass) {
        this.eClass = eClass;
    }

    public EClass getEClass() {
        return eClass;
    }

    public String getName() {
        return eClass.getName();
    }

    public String getNamespaceURI() {
        return eClass.getEPackage().getNsURI();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HelperType && ((HelperType) obj).eClass == eClass;
    }

    @Override
    public int hashCode() {
        return eClass.hashCode();
    }
}
