// Stand-in for the source-control API library: the base of the data-transfer objects that callers
// treat as EMF objects; each holds its values in the features of its EClass (see ScmDtoPackage).
package com.ibm.team.scm.common.internal.dto.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public abstract class EmfDto extends DynamicEObjectImpl {

    protected EmfDto(EClass eClass) {
        super(eClass);
    }

    protected Object get(String feature) {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    protected void set(String feature, Object value) {
        eSet(eClass().getEStructuralFeature(feature), value);
    }

    protected boolean flag(String feature) {
        return (Boolean) get(feature);
    }

    protected int number(String feature) {
        return (Integer) get(feature);
    }

    protected long longNumber(String feature) {
        return (Long) get(feature);
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> list(String feature) {
        return (List<T>) get(feature);
    }
}
