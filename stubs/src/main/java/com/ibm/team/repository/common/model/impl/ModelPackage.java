// Stand-in for the host platform: the base of the model packages (this platform's and the
// source-control library's). Each package is a plain dynamic EMF package whose factory creates the
// Java class registered for each EClass, and which registers the item types it defines.
package com.ibm.team.repository.common.model.impl;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.model.ItemType;

public abstract class ModelPackage extends EPackageImpl {

    private final Map<EClass, Supplier<? extends EObject>> creators = new HashMap<EClass, Supplier<? extends EObject>>();

    protected ModelPackage(String name, String nsURI) {
        setName(name);
        setNsPrefix(name);
        setNsURI(nsURI);
        setEFactoryInstance(new Factory());
        EPackage.Registry.INSTANCE.put(nsURI, this);
    }

    /** Adds a class; {@code creator} makes its instances, null makes the class abstract. */
    protected EClass newClass(String name, Supplier<? extends EObject> creator, EClass... superTypes) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(name);
        eClass.setAbstract(creator == null);
        for (EClass superType : superTypes) {
            eClass.getESuperTypes().add(superType);
        }
        getEClassifiers().add(eClass);
        if (creator != null) {
            creators.put(eClass, creator);
        }
        return eClass;
    }

    /**
     * Adds a map entry class (key and value attributes). A many-valued containment reference to it
     * holds an EMF map, whose {@code map()} view is a live java.util.Map.
     */
    protected EClass newMapEntryClass(String name, EClassifier keyType, EClassifier valueType) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(name);
        eClass.setInstanceClassName("java.util.Map$Entry"); //$NON-NLS-1$
        getEClassifiers().add(eClass);
        newAttribute(eClass, "key", keyType); //$NON-NLS-1$
        newAttribute(eClass, "value", valueType); //$NON-NLS-1$
        creators.put(eClass, () -> new DynamicEObjectImpl.BasicEMapEntry<Object, Object>(eClass));
        return eClass;
    }

    protected EDataType newDataType(String name, Class<?> instanceClass) {
        EDataType type = EcoreFactory.eINSTANCE.createEDataType();
        type.setName(name);
        type.setInstanceClass(instanceClass);
        getEClassifiers().add(type);
        return type;
    }

    /** Adds a single-valued attribute. */
    protected EAttribute newAttribute(EClass owner, String name, EClassifier type) {
        return newAttribute(owner, name, type, false);
    }

    protected EAttribute newAttribute(EClass owner, String name, EClassifier type, boolean many) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(type);
        attribute.setUpperBound(many ? EStructuralFeature.UNBOUNDED_MULTIPLICITY : 1);
        attribute.setUnsettable(true);
        owner.getEStructuralFeatures().add(attribute);
        return attribute;
    }

    /**
     * Adds a reference. Handles are referenced (not contained), so one handle may sit in many items;
     * helper objects that belong to an item are contained.
     */
    protected EReference newReference(EClass owner, String name, EClass type, boolean containment, boolean many) {
        EReference reference = EcoreFactory.eINSTANCE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setContainment(containment);
        reference.setResolveProxies(false);
        reference.setUpperBound(many ? EStructuralFeature.UNBOUNDED_MULTIPLICITY : 1);
        reference.setUnsettable(!many);
        owner.getEStructuralFeatures().add(reference);
        return reference;
    }

    /** Makes a feature transient: it is not stored and not compared. */
    protected <F extends EStructuralFeature> F transientFeature(F feature) {
        feature.setTransient(true);
        return feature;
    }

    /** Defines and registers the item type of {@code itemClass}, whose handles are {@code handleClass}. */
    protected ItemType newItemType(EClass itemClass, EClass handleClass) {
        return new ItemType(itemClass, handleClass);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> enumClass, String literal) {
        return Enum.valueOf((Class) enumClass, literal);
    }

    private class Factory extends EFactoryImpl {

        @Override
        public EObject create(EClass eClass) {
            Supplier<? extends EObject> creator = creators.get(eClass);
            if (creator == null) {
                throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return creator.get();
        }

        @Override
        public Object createFromString(EDataType eDataType, String literal) {
            if (literal != null && eDataType.getInstanceClass() == UUID.class) {
                return UUID.valueOf(literal);
            }
            if (literal != null && eDataType.getInstanceClass() == Timestamp.class) {
                return Timestamp.valueOf(literal);
            }
            if (literal != null && eDataType.getInstanceClass() == HashCode.class) {
                byte[] bytes = new byte[literal.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(literal.substring(2 * i, 2 * i + 2), 16);
                }
                return new HashCode(bytes);
            }
            if (literal != null && eDataType.getInstanceClass() != null && eDataType.getInstanceClass().isEnum()) {
                return enumValue(eDataType.getInstanceClass(), literal);
            }
            return super.createFromString(eDataType, literal);
        }

        @Override
        public String convertToString(EDataType eDataType, Object value) {
            if (value instanceof UUID) {
                return ((UUID) value).getUuidValue();
            }
            return super.convertToString(eDataType, value);
        }
    }
}
