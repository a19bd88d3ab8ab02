// Stand-in for the host platform: the model of the export format: an exported state holds the
// item and whether it was current.
package com.ibm.team.repository.migration.internal.export;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Unlike a generated EMF package, which is itself the EPackage, this class only holds one it
 * builds when loaded and registers under its namespace URI.
 */
public final class ExportPackage {

    public static final ExportPackage eINSTANCE = new ExportPackage();

    private final EClass exportedAuditable;
    private final EReference item;
    private final EAttribute current;

    private ExportPackage() {
        EcoreFactory f = EcoreFactory.eINSTANCE;
        EPackage p = f.createEPackage();
        p.setName("export"); //$NON-NLS-1$
        p.setNsPrefix("export"); //$NON-NLS-1$
        p.setNsURI("com.ibm.team.repository.export"); //$NON-NLS-1$
        // No instance class is set on this EClass, unlike a generated EMF package, which ties it
        // to its interface.
        exportedAuditable = f.createEClass();
        exportedAuditable.setName("ExportedAuditable"); //$NON-NLS-1$
        item = f.createEReference();
        item.setName("item"); //$NON-NLS-1$
        item.setEType(EcorePackage.eINSTANCE.getEObject());
        item.setContainment(true);
        current = f.createEAttribute();
        current.setName("current"); //$NON-NLS-1$
        current.setEType(EcorePackage.eINSTANCE.getEBoolean());
        exportedAuditable.getEStructuralFeatures().add(item);
        exportedAuditable.getEStructuralFeatures().add(current);
        p.getEClassifiers().add(exportedAuditable);
        EPackage.Registry.INSTANCE.put(p.getNsURI(), p);
    }

    public EClass getExportedAuditable() {
        return exportedAuditable;
    }

    public EReference getExportedAuditable_Item() {
        return item;
    }

    public EAttribute getExportedAuditable_Current() {
        return current;
    }
}
