// Stand-in for the source-control API library: the implementation of ComponentDTO, which holds the
// values set on it. It is an EMF object whose values are the attributes of its EClass, so that
// EcoreUtil.copy copies it.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;

import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class ComponentDTOImpl extends DynamicEObjectImpl implements ComponentDTO {

    private static final ScmRestDtoPackage PKG = ScmRestDtoPackage.eINSTANCE;

    public ComponentDTOImpl() {
        super(PKG.getComponentDTO());
    }

    public IComponent getComponent() {
        return (IComponent) eGet(PKG.getComponentDTO_Component());
    }

    public void setComponent(IComponent component) {
        eSet(PKG.getComponentDTO_Component(), component);
    }

    public IAuditable getOwner() {
        return (IAuditable) eGet(PKG.getComponentDTO_Owner());
    }

    public void setOwner(IAuditable owner) {
        eSet(PKG.getComponentDTO_Owner(), owner);
    }

    public String getOptionalVisibility() {
        return (String) eGet(PKG.getComponentDTO_OptionalVisibility());
    }

    public void setOptionalVisibility(String optionalVisibility) {
        eSet(PKG.getComponentDTO_OptionalVisibility(), optionalVisibility);
    }

    public IProjectArea getOptionalProjectArea() {
        return (IProjectArea) eGet(PKG.getComponentDTO_OptionalProjectArea());
    }

    public void setOptionalProjectArea(IProjectArea optionalProjectArea) {
        eSet(PKG.getComponentDTO_OptionalProjectArea(), optionalProjectArea);
    }
}
