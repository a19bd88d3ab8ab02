// Stand-in for the source-control API library: the factory that creates the REST data objects.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.scm.common.internal.rest.dto.impl.ChangeSetDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.ComponentDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.ComponentListDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.ContributorDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.HistoryDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.ItemQueryPageDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.ReasonDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.VersionableDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.WorkspaceDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.WorkspaceListDTOImpl;
import com.ibm.team.scm.common.internal.rest.dto.impl.WorkspaceListItemDTOImpl;

public class ScmRestDtoFactory {

    public static final ScmRestDtoFactory eINSTANCE = new ScmRestDtoFactory();

    public ChangeSetDTO createChangeSetDTO() {
        return new ChangeSetDTOImpl();
    }

    public ComponentDTO createComponentDTO() {
        return new ComponentDTOImpl();
    }

    public ComponentListDTO createComponentListDTO() {
        return new ComponentListDTOImpl();
    }

    public ContributorDTO createContributorDTO() {
        return new ContributorDTOImpl();
    }

    public HistoryDTO createHistoryDTO() {
        return new HistoryDTOImpl();
    }

    public ItemQueryPageDTO createItemQueryPageDTO() {
        return new ItemQueryPageDTOImpl();
    }

    public ReasonDTO createReasonDTO() {
        return new ReasonDTOImpl();
    }

    public VersionableDTO createVersionableDTO() {
        return new VersionableDTOImpl();
    }

    public WorkspaceDTO createWorkspaceDTO() {
        return new WorkspaceDTOImpl();
    }

    public WorkspaceListDTO createWorkspaceListDTO() {
        return new WorkspaceListDTOImpl();
    }

    public WorkspaceListItemDTO createWorkspaceListItemDTO() {
        return new WorkspaceListItemDTOImpl();
    }
}
