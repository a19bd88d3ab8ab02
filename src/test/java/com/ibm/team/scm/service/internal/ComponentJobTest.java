/*
 * Creates a component owned by a project area and one owned by the signed-in user, then adds the
 * first to a new workspace, drops it, and moves it to a second project area. Ownership and custom
 * context are read from the component's owner record through owner, not from the component itself.
 * Each project area comes from StreamJobTest.projectArea; the second call supplies pa2 for the
 * move.
 */
package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

/** Components: create, add to and drop from a workspace, hand to a project area. */
public class ComponentJobTest {

    @Test
    public void componentLifecycle() throws Exception {
        IContributorHandle user = HostSupport.signIn("cj-user");
        IScmService scm = HostSupport.service(IScmService.class);
        IProcessAreaHandle pa = (IProcessAreaHandle) StreamJobTest.projectArea(user).getItemHandle();
        // Made through the public service with a project area owner, unlike the contributor-owned
        // component below, which is made through HostSupport.internal.
        IComponent comp = scm.createComponent("cj-comp", pa, null, null);
        IComponentHandle ch = (IComponentHandle) comp.getItemHandle();
        assertEquals("cj-comp", comp.getName());
        assertTrue(owner(scm, ch).getOwner().sameItemId(pa));
        // One owned by a contributor (a licensed job) starts private to that contributor.
        IComponent mine = HostSupport.internal(i -> i.createComponent("cj-mine", user, null, null));
        assertEquals(ReadAccessUtils.CUSTOM_PRIVATE, owner(scm, (IComponentHandle) mine.getItemHandle()).getCustomContext());

        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(i -> i.createWorkspace(user, "cj-ws", "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        // Adds ch here and drops it below, so the workspace's component count goes to one and then
        // to zero.
        update(ws, IComponentOpDescriptor.FACTORY.addComponent(ch, false));
        assertEquals(1, scm.getComponentsForWorkspace(ws, null).length);
        assertTrue(scm.getComponentsForWorkspace(ws, null)[0].sameItemId(ch));
        update(ws, IComponentOpDescriptor.FACTORY.dropComponent(ch, false));
        assertEquals(0, scm.getComponentsForWorkspace(ws, null).length);

        // A project area owner takes no public scope.
        try {
            scm.setComponentOwnerAndVisibility(ch, pa, IReadScope.FACTORY.createPublicScope(), null, null);
            fail();
        } catch (TeamRepositoryException expected) {
            // The service wraps the argument check in a TeamRepositoryException, so the cause is
            // what shows that the scope was refused.
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
        IProcessAreaHandle pa2 = (IProcessAreaHandle) StreamJobTest.projectArea(user).getItemHandle();
        // setComponentOwner takes no scope argument, so the move to pa2 is accepted and the owner
        // record shows pa2.
        scm.setComponentOwner(ch, pa2, null, null);
        assertTrue(owner(scm, ch).getOwner().sameItemId(pa2));
    }

    /**
     * Runs one component operation on ws through the licensed updateComponents2.
     */
    private static void update(IWorkspaceHandle ws, IComponentOpDescriptor op) throws Exception {
        HostSupport.internal(i -> i.updateComponents2(ws, null, new IComponentOpDescriptor[] { op }, false, false, IScmService.DELTA_PER_INVOCATION, null, null));
    }

    /**
     * Gets the owner record handle from the service and fetches its latest state, cast to
     * ComponentOwner so owner and custom context can be read.
     */
    private static ComponentOwner owner(IScmService scm, IComponentHandle ch) throws Exception {
        return (ComponentOwner) HostSupport.inContext(rtc -> rtc.fetchLatest(scm.getComponentOwnerRecord((ComponentHandle) ch)));
    }
}
