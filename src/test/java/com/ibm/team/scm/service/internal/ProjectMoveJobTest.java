package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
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
import com.ibm.team.scm.service.internal.utils.ComponentUtils;

/**
 * Project move: the source hands out a moved project's component owners and components first
 * (owned by its team area or by the project area itself) and its streams to delete, none of
 * another project; a stream holding another project's component is refused; before the delete it
 * hands the components to the mover and would make them private, which needs a licence. The target drops flows into this repository from a workspace it saves and
 * commits no old states.
 */
public class ProjectMoveJobTest {

    @Test
    public void moveSourceAndTarget() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        IRepositoryItemService items = HostSupport.service(IRepositoryItemService.class);
        IProjectAreaHandle project = projectArea();
        TeamAreaImpl team = (TeamAreaImpl) ITeamArea.ITEM_TYPE.createItem();
        team.eSet(ProcessPackage.eINSTANCE.getProcessArea_ProjectArea(), project);
        IProcessAreaHandle area = (IProcessAreaHandle) items.saveItem(team).getItemHandle();
        IComponent teamComp = HostSupport.internal(scm -> scm.createComponent("move-comp", area, null, null));
        IComponent projectComp = HostSupport.internal(scm -> scm.createComponent("move-comp2", project, null, null));
        IWorkspaceHandle stream = stream(area, "move-stream", teamComp, projectComp);
        IWorkspaceHandle projectStream = stream(project, "move-stream2");
        IProjectAreaHandle other = projectArea();
        IComponent otherComp = HostSupport.internal(scm -> scm.createComponent("move-other", other, null, null));
        stream(other, "move-other-stream", otherComp);

        ScmProjectMoveSourceHandler source = (ScmProjectMoveSourceHandler) HostSupport.service(AbstractProjectMoveSourceHandler.class);
        RepositoryIterator<ItemHandleDTO> toCopy = source.getItemsToCopy(List.of((IItemHandle) project));
        ComponentOwner owner = (ComponentOwner) items.fetchItem(toCopy.next().getItemHandle(), null);
        assertTrue(owner.getComponent().sameItemId(teamComp) || owner.getComponent().sameItemId(projectComp));
        assertTrue(toCopy.next().getItemHandle().sameItemId(owner.getComponent()));
        RepositoryIterator<IItemHandle> toDelete = source.getItemsToDelete(List.of((IItemHandle) project));
        Set<UUID> deleted = new HashSet<UUID>();
        while (toDelete.hasNext()) {
            deleted.add(toDelete.next().getItemId());
        }
        assertEquals(Set.of(stream.getItemId(), projectStream.getItemId()), deleted);
        IProjectAreaHandle mixed = projectArea();
        stream(mixed, "move-mixed-stream", otherComp);
        RepositoryIterator<ItemHandleDTO> refused = source.getItemsToCopy(List.of((IItemHandle) mixed));
        try {
            refused.next();
            refused.next();
            fail();
        } catch (TeamRepositoryException expected) {
            assertEquals("Stream contains a component not owned by one of the project areas being moved", expected.getMessage());
        }

        try {
            // before the delete, each component goes to the mover (its own project's too), then private: a user's component needs a licence
            source.preDeleteItemsInSource(List.of((IItemHandle) other), "https://target:9443/ccm");
            fail();
        } catch (LicenseNotGrantedException expected) {
            ComponentOwner handedOver = (ComponentOwner) HostSupport.inContext(rtc -> rtc.fetchLatest(ComponentUtils.findOwner((IComponentHandle) otherComp.getItemHandle(), rtc)));
            assertTrue(handedOver.getOwner().sameItemId(admin));
        }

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

    /** A new project area that the signed-in user is a member of. */
    private static IProjectAreaHandle projectArea() throws Exception {
        IProjectArea pa = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
        HostSupport.addMember(pa, HostSupport.signIn("ADMIN"));
        return (IProjectAreaHandle) HostSupport.service(IRepositoryItemService.class).saveItem(pa).getItemHandle();
    }

    private static IWorkspaceHandle stream(IProcessAreaHandle owner, String name, IComponent... components) throws Exception {
        IWorkspaceHandle s = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createStream(owner, name, "", null, null)).getWorkspace().getItemHandle();
        for (IComponent c : components) {
            HostSupport.internal(scm -> scm.updateComponents2(s, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(c, false) },
                    false, false, IScmService.DELTA_PER_INVOCATION, null, null));
        }
        return s;
    }
}
