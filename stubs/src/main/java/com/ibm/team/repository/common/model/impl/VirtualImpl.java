// Stand-in for the host platform: the base implementation of virtual resources (REST data objects).
// Their virtual type is named after their EClass; location and etag are held as set.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class VirtualImpl extends DynamicEObjectImpl implements IVirtual {

    protected VirtualImpl(EClass eClass) {
        super(eClass);
    }

    public IVirtualType getVirtualType() {
        return new VirtualTypeImpl(eClass().getName(), eClass().getEPackage().getNsURI());
    }

    public String getLocation() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getVirtual_Location());
    }

    public void setLocation(String location) {
        eSet(RepositoryPackage.eINSTANCE.getVirtual_Location(), location);
    }

    public String getEtag() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getVirtual_Etag());
    }

    public void setEtag(String etag) {
        eSet(RepositoryPackage.eINSTANCE.getVirtual_Etag(), etag);
    }
}
