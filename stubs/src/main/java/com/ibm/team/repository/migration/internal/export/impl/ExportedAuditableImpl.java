// Stand-in for the host platform: an exported state of an item, as an EMF object.
package com.ibm.team.repository.migration.internal.export.impl;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import com.ibm.team.repository.migration.internal.export.ExportPackage;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;

public class ExportedAuditableImpl extends DynamicEObjectImpl implements ExportedAuditable {

    public ExportedAuditableImpl() {
        super(ExportPackage.eINSTANCE.getExportedAuditable());
    }

    public EObject getItem() {
        return (EObject) eGet(ExportPackage.eINSTANCE.getExportedAuditable_Item());
    }

    public void setItem(EObject item) {
        eSet(ExportPackage.eINSTANCE.getExportedAuditable_Item(), item);
    }

    public boolean isCurrent() {
        return ((Boolean) eGet(ExportPackage.eINSTANCE.getExportedAuditable_Current())).booleanValue();
    }

    public void setCurrent(boolean current) {
        eSet(ExportPackage.eINSTANCE.getExportedAuditable_Current(), Boolean.valueOf(current));
    }
}
