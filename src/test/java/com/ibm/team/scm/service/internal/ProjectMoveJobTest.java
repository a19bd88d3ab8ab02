package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.impl.TeamAreaImpl;
import com.ibm.team.projectmove.handler.AbstractProjectMoveSourceHandler;
import com.ibm.team.projectmove.handler.AbstractProjectMoveTargetHandler;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.projectmove.ScmProjectMoveSourceHandler;

/**
 * Project move: the source hands out a moved project's component owners and components first, and
 * its streams to delete; the target drops flows into this repository from a workspace it saves and
 * commits no old states.
 */
public class ProjectMoveJobTest {

    @Test
    public void moveSourceAndTarget() throws Exception {
        HostSupport.signIn("ADMIN");
        IRepositoryItemService items = HostSupport.service(IRepositoryItemService.class);
        IProjectAreaHandle project = (IProjectAreaHandle) items.saveItem((IProjectArea) IProjectArea.ITEM_TYPE.createItem()).getItemHandle();
        TeamAreaImpl team = (TeamAreaImpl) ITeamArea.ITEM_TYPE.createItem();
        team.eSet(ProcessPackage.eINSTANCE.getTeamArea_ProjectArea(), project);
        IProcessAreaHandle area = (IProcessAreaHandle) items.saveItem(team).getItemHandle();
        IComponent comp = HostSupport.internal(scm -> scm.createComponent("move-comp", area, null, null));
        IWorkspaceHandle stream = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createStream(area, "move-stream", "", null, null)).getWorkspace().getItemHandle();
        HostSupport.internal(scm -> scm.updateComponents2(stream, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(comp, false) },
                false, false, IScmService.DELTA_PER_INVOCATION, null, null));

        ScmProjectMoveSourceHandler source = (ScmProjectMoveSourceHandler) HostSupport.service(AbstractProjectMoveSourceHandler.class);
        RepositoryIterator<ItemHandleDTO> toCopy = source.getItemsToCopy(List.of((IItemHandle) project));
        ComponentOwner owner = (ComponentOwner) items.fetchItem(toCopy.next().getItemHandle(), null);
        assertEquals(comp.getItemId(), owner.getComponent().getItemId());
        assertEquals(comp.getItemId(), toCopy.next().getItemHandle().getItemId());
        RepositoryIterator<IItemHandle> toDelete = source.getItemsToDelete(List.of((IItemHandle) project));
        assertEquals(stream.getItemId(), toDelete.next().getItemId());
        assertFalse(toDelete.hasNext());

        Workspace moved = (Workspace) IWorkspace.ITEM_TYPE.createItem();
        UUID here = items.getRepositoryRoot().getItemId();
        for (UUID root : new UUID[] { here, UUID.generate() }) {
            RemoteDescriptor rd = ScmFactory.eINSTANCE.createRemoteDescriptor();
            rd.setRepoRoot(root);
            FlowEntry flow = ScmFactory.eINSTANCE.createFlowEntry();
            flow.setRemoteDescriptor(rd);
            moved.getFlows().add(flow);
        }
        AbstractProjectMoveTargetHandler target = HostSupport.service(AbstractProjectMoveTargetHandler.class);
        boolean[] mayCommit = { true };
        target.preSaveItemInTarget(moved, false, null, mayCommit, null);
        assertNull(((FlowEntry) moved.getFlows().get(0)).getRemoteDescriptor());
        assertTrue(((FlowEntry) moved.getFlows().get(1)).getRemoteDescriptor() != null);
        assertFalse(mayCommit[0]);
    }
}
