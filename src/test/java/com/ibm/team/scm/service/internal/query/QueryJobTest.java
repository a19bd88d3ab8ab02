package com.ibm.team.scm.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetFlowReport;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.WorkspaceEnum;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.JobFixture;

/** Queries: a created workspace is found by its exact name and by a name pattern, among workspaces only. */
public class QueryJobTest {

    @Test
    public void whereChangeSetsOfTwoComponentsHaveFlowed() throws Exception {
        // the flow target holds the first change set's component only
        JobFixture f = new JobFixture("qflow" + System.nanoTime());
        JobFixture g = new JobFixture("qflow" + System.nanoTime());
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        IWorkspaceHandle flowing = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createWorkspace(admin, "qflow-ws", "", f.ws, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        IChangeSetFlowReport[] reports = HostSupport.service(IScmQueryService.class).findWhereChangeSetsHaveFlowed(flowing, 3,
                new IChangeSetHandle[] { f.cs, g.cs }, null, null);
        assertTrue(reports[0].getWorkspaces().get(0).sameItemId(f.ws));
        assertEquals(0, reports[1].getWorkspaces().size());
    }

    @Test
    public void findStreamsWithAnEmptyNameFilter() throws Exception {
        // an empty name is no condition of its own: the newest stream comes first
        HostSupport.signIn("ADMIN");
        IProjectArea area = HostSupport.service(IRepositoryItemService.class).saveItem((IProjectArea) IProjectArea.ITEM_TYPE.createItem());
        IItemHandle stream = HostSupport.internal(scm -> scm.createStream((IProcessAreaHandle) area.getItemHandle(), "qs" + System.nanoTime(), "", null, null))
                .getWorkspace().getItemHandle();
        IGenericQueryNode emptyName = IGenericQueryNode.FACTORY.newInstance(QueryOperations.OPERATION_WORKSPACE_NAME_FILTER);
        emptyName.addChild("");
        emptyName.addChild(false);
        emptyName.addChild(false);
        List<?> found = ((ScmQueryService) HostSupport.service(IScmQueryService.class))
                .findWorkspaces2(emptyName, 1, WorkspaceEnum.STREAMS_LITERAL, false, null).getItemHandles();
        assertTrue(((IItemHandle) found.get(0)).sameItemId(stream));
    }

    @Test
    public void findSnapshotsOfAWorkspaceWithAnEmptyNameFilter() throws Exception {
        JobFixture f = new JobFixture("qbs" + System.nanoTime());
        List<?> items = HostSupport.internal(scm -> scm.createBaselineSet2(f.ws, new IComponentHandle[0], "qbs", "", 1, IScmService.DELTA_PER_INVOCATION, null, null))
                .getItems();
        IGenericQueryNode inWorkspace = IGenericQueryNode.FACTORY.newInstance("baselineset_in_Workspace");
        inWorkspace.addChild(f.ws);
        IGenericQueryNode emptyName = IGenericQueryNode.FACTORY.newInstance("baselineset_name_filter");
        emptyName.addChild("");
        emptyName.addChild(false);
        emptyName.addChild(false);
        IGenericQueryNode both = IGenericQueryNode.FACTORY.newInstance(QueryOperations.OPERATION_AND);
        both.addChild(emptyName);
        both.addChild(inWorkspace);
        List<?> found = ((ScmQueryService) HostSupport.service(IScmQueryService.class)).findBaselineSet2(both, 10, false, null).getItemHandles();
        assertEquals(1, found.size());
        assertTrue(((IItemHandle) found.get(0)).sameItemId(((IBaselineSet) items.get(0)).getItemHandle()));
    }

    @Test
    public void findSnapshotsByOwnerNameIgnoringCase() throws Exception {
        // the fixtures' workspaces are named "<name>-ws"
        String suffix = " " + System.nanoTime();
        JobFixture release = new JobFixture("Release Stream" + suffix);
        JobFixture other = new JobFixture("Other" + suffix);
        List<?> items = HostSupport.internal(scm -> scm.createBaselineSet2(release.ws, new IComponentHandle[0], "qown", "", 1, IScmService.DELTA_PER_INVOCATION, null, null))
                .getItems();
        HostSupport.internal(scm -> scm.createBaselineSet2(other.ws, new IComponentHandle[0], "qown", "", 1, IScmService.DELTA_PER_INVOCATION, null, null));
        IGenericQueryNode owner = IGenericQueryNode.FACTORY.newInstance("baselineset_owner_filter");
        owner.addChild("release stream" + suffix + "-ws");
        owner.addChild(true);
        owner.addChild(true);
        List<?> found = ((ScmQueryService) HostSupport.service(IScmQueryService.class)).findBaselineSet2(owner, 10, false, null).getItemHandles();
        assertEquals(1, found.size());
        assertTrue(((IItemHandle) found.get(0)).sameItemId(((IBaselineSet) items.get(0)).getItemHandle()));
    }

    @Test
    public void findWorkspaceByName() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        String name = "qws" + System.nanoTime();
        WorkspaceRefreshResult created = HostSupport.internal(
                scm -> scm.createWorkspace(admin, name, "", null, null, null, null, null, null));
        IItemHandle ws = created.getWorkspace().getItemHandle();
        IScmQueryService query = HostSupport.service(IScmQueryService.class);

        IWorkspaceSearchCriteria exact = IWorkspaceSearchCriteria.FACTORY.newInstance();
        exact.setExactName(name);
        List<?> found = query.findWorkspaces(exact, 10, null).getItemHandles();
        assertEquals(1, found.size());
        assertTrue(((IItemHandle) found.get(0)).sameItemId(ws));

        List<?> page = query.findWorkspacesByName(name.substring(0, name.length() - 2) + "%", true, false, false, 10, null)
                .getItemHandles();
        assertEquals(1, page.size());
        assertEquals(0, query.findWorkspacesByName(name, false, true, false, 10, null).getItemHandles().size());
    }
}
