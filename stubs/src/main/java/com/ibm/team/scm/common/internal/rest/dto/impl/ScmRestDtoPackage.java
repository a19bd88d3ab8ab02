// Stand-in for the source-control API library: the EMF classes of the REST data objects that need
// one: the virtuals (REST resources, whose virtual type is named after their class) and ComponentDTO,
// which callers copy with EcoreUtil.copy.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ModelPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcorePackage;

public class ScmRestDtoPackage extends ModelPackage {

    public static final ScmRestDtoPackage eINSTANCE = new ScmRestDtoPackage();

    private final EClass changeSetDTO;
    private final EClass componentListDTO;
    private final EClass historyDTO;
    private final EClass versionableDTO;
    private final EClass workspaceDTO;
    private final EClass workspaceListDTO;
    private final EClass componentDTO;
    private final EAttribute componentDTO_Component;
    private final EAttribute componentDTO_Owner;
    private final EAttribute componentDTO_OptionalVisibility;
    private final EAttribute componentDTO_OptionalProjectArea;

    private ScmRestDtoPackage() {
        super("scmrestdto", "com.ibm.team.scm.rest.dto"); //$NON-NLS-1$ //$NON-NLS-2$
        EClass virtual = RepositoryPackage.eINSTANCE.getVirtual();
        changeSetDTO = newClass("ChangeSetDTO", ChangeSetDTOImpl::new, virtual); //$NON-NLS-1$
        componentListDTO = newClass("ComponentListDTO", ComponentListDTOImpl::new, virtual); //$NON-NLS-1$
        historyDTO = newClass("HistoryDTO", HistoryDTOImpl::new, virtual); //$NON-NLS-1$
        versionableDTO = newClass("VersionableDTO", VersionableDTOImpl::new, virtual); //$NON-NLS-1$
        workspaceDTO = newClass("WorkspaceDTO", WorkspaceDTOImpl::new, virtual); //$NON-NLS-1$
        workspaceListDTO = newClass("WorkspaceListDTO", WorkspaceListDTOImpl::new, virtual); //$NON-NLS-1$
        componentDTO = newClass("ComponentDTO", ComponentDTOImpl::new); //$NON-NLS-1$
        componentDTO_Component = newAttribute(componentDTO, "component", EcorePackage.Literals.EJAVA_OBJECT); //$NON-NLS-1$
        componentDTO_Owner = newAttribute(componentDTO, "owner", EcorePackage.Literals.EJAVA_OBJECT); //$NON-NLS-1$
        componentDTO_OptionalVisibility = newAttribute(componentDTO, "optionalVisibility", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
        componentDTO_OptionalProjectArea = newAttribute(componentDTO, "optionalProjectArea", EcorePackage.Literals.EJAVA_OBJECT); //$NON-NLS-1$
    }

    public EClass getChangeSetDTO() {
        return changeSetDTO;
    }

    public EClass getComponentListDTO() {
        return componentListDTO;
    }

    public EClass getHistoryDTO() {
        return historyDTO;
    }

    public EClass getVersionableDTO() {
        return versionableDTO;
    }

    public EClass getWorkspaceDTO() {
        return workspaceDTO;
    }

    public EClass getWorkspaceListDTO() {
        return workspaceListDTO;
    }

    public EClass getComponentDTO() {
        return componentDTO;
    }

    public EAttribute getComponentDTO_Component() {
        return componentDTO_Component;
    }

    public EAttribute getComponentDTO_Owner() {
        return componentDTO_Owner;
    }

    public EAttribute getComponentDTO_OptionalVisibility() {
        return componentDTO_OptionalVisibility;
    }

    public EAttribute getComponentDTO_OptionalProjectArea() {
        return componentDTO_OptionalProjectArea;
    }
}
