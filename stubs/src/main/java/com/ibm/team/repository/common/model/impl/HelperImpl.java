// Stand-in for the host platform: the implementation of helpers (objects held inside items).
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class HelperImpl extends DynamicEObjectImpl implements Helper {

    protected HelperImpl(EClass eClass) {
        super(eClass);
    }

    public UUID getInternalId() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getHelper_InternalId());
    }

    public void setInternalId(UUID internalId) {
        eSet(RepositoryPackage.eINSTANCE.getHelper_InternalId(), internalId);
    }
}
