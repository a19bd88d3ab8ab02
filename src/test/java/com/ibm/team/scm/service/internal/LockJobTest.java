package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LockOperationFailureException;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.service.internal.operations.ApplyItemLocksOperation;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/** Item locks in a stream: acquire, refused to another user while held, release. */
public class LockJobTest {

    @Test
    public void lockInStream() throws Exception {
        IContributorHandle bob = HostSupport.signIn("lj-bob");
        IContributorHandle ann = HostSupport.signIn("lj-ann");
        IScmService scm = HostSupport.service(IScmService.class);
        IProcessAreaHandle pa = (IProcessAreaHandle) StreamJobTest.projectArea(ann, bob).getItemHandle();
        IWorkspaceHandle stream = (IWorkspaceHandle) scm.createStream(pa, "lj-stream", "", null, null).getWorkspace().getItemHandle();
        IComponent comp = scm.createComponent("lj-comp", pa, null, null);
        IComponentHandle ch = (IComponentHandle) comp.getItemHandle();
        // Its advisor reads component owners, a licensed query: added behind it.
        HostSupport.internal(i -> i.updateComponents2(stream, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(ch, false) },
                false, false, IScmService.DELTA_PER_INVOCATION, null, null));

        LockParameter acquire = ScmDtoFactory.eINSTANCE.createLockParameter();
        acquire.getToAcquire().add(locks(stream, ch, comp));
        apply(acquire);
        Map<UUID, StateSelection> held = locked(stream, ch);
        assertEquals(1, held.size());
        assertEquals(ann.getItemId(), held.get(comp.getRootFolder().getItemId()).getLockedBy());

        // Held by another, the lock is neither acquired nor released for bob.
        HostSupport.signIn("lj-bob");
        LockParameter release = ScmDtoFactory.eINSTANCE.createLockParameter();
        release.getToRelease().add(locks(stream, ch, comp));
        for (LockParameter p : new LockParameter[] { acquire, release }) {
            try {
                apply(p);
                fail();
            } catch (LockOperationFailureException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("component \"lj-comp\" of stream \"lj-stream\": it is locked by lj-ann"));
            }
        }
        HostSupport.signIn("lj-ann");
        apply(release);
        assertEquals(0, locked(stream, ch).size());
    }

    /** As the public updateLocks does once its checks pass (its closing report of held locks is a licensed query). */
    private static void apply(LockParameter p) throws Exception {
        HostSupport.inContext(rtc -> new ApplyItemLocksOperation(p, rtc).run(null));
    }

    private static Map<UUID, StateSelection> locked(IWorkspaceHandle stream, IComponentHandle ch) throws Exception {
        return HostSupport.inContext(rtc -> rtc.retrieveStateSelectionsForLockedItems(
                rtc.getConfigForComponentEntry(WorkspaceUtils.findComponentEntryForComponentInWorkspace(stream, ch, rtc))));
    }

    private static WorkspaceLocks locks(IWorkspaceHandle stream, IComponentHandle ch, IComponent comp) {
        ScmDtoFactory f = ScmDtoFactory.eINSTANCE;
        ContributorLocks col = f.createContributorLocks();
        col.getVersionables().add(comp.getRootFolder());
        ComponentLocks cl = f.createComponentLocks();
        cl.setComponent(ch);
        cl.getContributorLocks().add(col);
        WorkspaceLocks wl = f.createWorkspaceLocks();
        wl.setWorkspace(stream);
        wl.getComponentLocks().add(cl);
        return wl;
    }
}
