// Stand-in for the source-control API library: the factory that creates the REST data objects.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest2.dto.impl.BaselineDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.BaselineSearchResultDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.BasicProcessAreaDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ChangeSetPlusDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ChangeSetSearchResultDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.CheckInStateDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ChildDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ComponentLocksDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ComponentPlusDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ComponentSearchResultDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ContextDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ContributorLocksDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.HistoryPlusDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.LocksDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.OslcLinkDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ProcessAreaDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.ProcessRoleImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.SnapshotDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.SnapshotSearchResultDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.UnresolvedItemDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.VersionablePlusDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.WorkspaceLocksDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.WorkspacePlusDTOImpl;
import com.ibm.team.scm.common.internal.rest2.dto.impl.WorkspaceSearchResultDTOImpl;

public class ScmRest2DtoFactory {

    public static final ScmRest2DtoFactory eINSTANCE = new ScmRest2DtoFactory();

    public BaselineDTO createBaselineDTO() {
        return new BaselineDTOImpl();
    }

    public BaselineSearchResultDTO createBaselineSearchResultDTO() {
        return new BaselineSearchResultDTOImpl();
    }

    public BasicProcessAreaDTO createBasicProcessAreaDTO() {
        return new BasicProcessAreaDTOImpl();
    }

    public ChangeSetPlusDTO createChangeSetPlusDTO() {
        return new ChangeSetPlusDTOImpl();
    }

    public ChangeSetSearchResultDTO createChangeSetSearchResultDTO() {
        return new ChangeSetSearchResultDTOImpl();
    }

    public CheckInStateDTO createCheckInStateDTO() {
        return new CheckInStateDTOImpl();
    }

    public ChildDTO createChildDTO() {
        return new ChildDTOImpl();
    }

    public ComponentLocksDTO createComponentLocksDTO() {
        return new ComponentLocksDTOImpl();
    }

    public ComponentPlusDTO createComponentPlusDTO() {
        return new ComponentPlusDTOImpl();
    }

    public ComponentSearchResultDTO createComponentSearchResultDTO() {
        return new ComponentSearchResultDTOImpl();
    }

    public ContextDTO createContextDTO() {
        return new ContextDTOImpl();
    }

    public ContributorLocksDTO createContributorLocksDTO() {
        return new ContributorLocksDTOImpl();
    }

    public HistoryPlusDTO createHistoryPlusDTO() {
        return new HistoryPlusDTOImpl();
    }

    public LocksDTO createLocksDTO() {
        return new LocksDTOImpl();
    }

    public OslcLinkDTO createOslcLinkDTO() {
        return new OslcLinkDTOImpl();
    }

    public ProcessAreaDTO createProcessAreaDTO() {
        return new ProcessAreaDTOImpl();
    }

    public ProcessRole createProcessRole() {
        return new ProcessRoleImpl();
    }

    public SnapshotDTO createSnapshotDTO() {
        return new SnapshotDTOImpl();
    }

    public SnapshotSearchResultDTO createSnapshotSearchResultDTO() {
        return new SnapshotSearchResultDTOImpl();
    }

    public UnresolvedItemDTO createUnresolvedItemDTO() {
        return new UnresolvedItemDTOImpl();
    }

    public VersionablePlusDTO createVersionablePlusDTO() {
        return new VersionablePlusDTOImpl();
    }

    public WorkspaceLocksDTO createWorkspaceLocksDTO() {
        return new WorkspaceLocksDTOImpl();
    }

    public WorkspacePlusDTO createWorkspacePlusDTO() {
        return new WorkspacePlusDTOImpl();
    }

    public WorkspaceSearchResultDTO createWorkspaceSearchResultDTO() {
        return new WorkspaceSearchResultDTOImpl();
    }
}
