package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.team.scm.common.ChangeSetAlreadyInHistoryException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;

/** Suspend and resume a change set; accept a change set with a gap: refused, gap fillers found, or ported as a current patch. */
public class SuspendAndGapJobTest {

    @Test
    public void suspendResume() throws Exception {
        JobFixture f = new JobFixture("suspend", "suspender");
        IChangeSetHandle[] cs = { f.cs };
        // the caller's known contributor state: a full refresh would search locks, which needs a licence
        WorkspaceRefreshParameter known = HostSupport.inContext(rtc -> {
            WorkspaceRefreshParameter p = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
            ContributorRefreshParameter c = ContributorUtils.getContributorParameter(rtc);
            if (c.getContributor() == null) { // no record yet: the lock time a new one starts with
                c.setContributor(f.admin);
                c.setLockTime(1);
            }
            p.setContributorState(c);
            return p;
        });
        HostSupport.internal(scm -> scm.suspend(f.ws, cs, known, null, null));
        assertEquals(0, inWorkspace(f.ws, cs));
        assertTrue(suspended().contains(f.cs.getItemId()));

        HostSupport.internal(scm -> scm.resume(f.ws, 0, cs, known, null, null));
        assertEquals(1, inWorkspace(f.ws, cs));
        assertTrue(!suspended().contains(f.cs.getItemId()));
        HostSupport.signIn("ADMIN");
    }

    @Test
    public void acceptWithGap() throws Exception {
        JobFixture f = new JobFixture("gap");
        f.close(f.ws, f.cs);
        IChangeSetHandle renamed = f.rename(f.ws, "src2");
        f.close(f.ws, renamed);
        IWorkspaceHandle ws2 = f.workspace("gap-ws2");
        f.addComponent(ws2);
        IChangeSetHandle[] cs = { renamed };
        try {
            HostSupport.internal(scm -> scm.accept(ws2, 0, cs, null, IScmService.DELTA_PER_INVOCATION, null, null));
            fail();
        } catch (GapException expected) {
            assertEquals(List.of(f.folder.getItemId()), expected.getBeginningStates().keySet().stream().toList());
        }
        IGapFillingChangeSetsReportList fill = HostSupport.inContext(rtc -> new FindGapFillingChangeSetsOperation(rtc, ws2, cs).run(null));
        assertEquals(1, fill.getReports().size());
        List<IChangeSetHandle> fillers = fill.getReports().get(0).getChangeSets();
        assertEquals(2, fillers.size());
        assertTrue(fillers.get(0).sameItemId(f.cs));

        // 0x2 accepts with gaps, 0x4 starts a current patch for the change set with the gap
        HostSupport.internal(scm -> scm.accept(ws2, 6, cs, null, IScmService.DELTA_PER_INVOCATION, null, null));
        IComponentHandle[] comps = { f.comp };
        ICurrentPatch patch = HostSupport.internal(scm -> scm.getCurrentPatches(ws2, comps, null))[0];
        assertEquals(renamed.getItemId(), patch.getSourceId());
        assertEquals(f.folder.getItemId(), patch.getVersionableChanges().get(0).getVersionable().getItemId());
        assertEquals(0, inWorkspace(ws2, cs));
        HostSupport.internal(scm -> scm.abortCurrentPatches(ws2, comps, 0, IScmService.DELTA_PER_INVOCATION, null, null));
        assertNull(HostSupport.internal(scm -> scm.getCurrentPatches(ws2, comps, null))[0]);

        // ported again, the rename is resolved automatically and the patch completed into the workspace
        HostSupport.internal(scm -> scm.accept(ws2, 6, cs, null, IScmService.DELTA_PER_INVOCATION, null, null));
        ICurrentPatchOperationDescriptor[] ops = { ICurrentPatchOperationDescriptor.FACTORY.autoResolve(f.folder.getItemId(), false) };
        HostSupport.internal(scm -> scm.applyCurrentPatchOperations(ws2, f.comp, ops, IScmService.DELTA_PER_INVOCATION, null, null));
        HostSupport.internal(scm -> scm.completeCurrentPatch(ws2, f.comp, 0, IScmService.DELTA_PER_INVOCATION, null, null));
        IVersionable[] inWs2 = HostSupport.internal(scm -> scm.configurationFetch(ServiceConfigurationProvider.FACTORY.create(ws2, f.comp),
                new IVersionableHandle[] { f.folder }, null, null, null));
        assertEquals("src2", inWs2[0].getName());
    }

    @Test
    public void gapRequestWithOlderChangeSetInHistory() throws Exception {
        JobFixture f = new JobFixture("gap-older");
        f.close(f.ws, f.cs);
        IChangeSetHandle renamed = f.rename(f.ws, "src2");
        f.close(f.ws, renamed);
        IWorkspaceHandle ws2 = f.workspace("gap-older-ws2");
        f.addComponent(ws2);
        HostSupport.internal(scm -> scm.accept(ws2, 0, new IChangeSetHandle[] { f.cs }, null, IScmService.DELTA_PER_INVOCATION, null, null));
        for (String name : List.of("a", "b")) {
            IChangeSetHandle added = f.addFolder(ws2, name);
            f.close(ws2, added);
        }
        IChangeSetHandle[] cs = { f.cs, renamed };
        try {
            HostSupport.inContext(rtc -> new FindGapFillingChangeSetsOperation(rtc, ws2, cs).run(null));
            fail();
        } catch (ChangeSetAlreadyInHistoryException expected) {
            assertTrue(((IChangeSetHandle) expected.getData()).sameItemId(f.cs));
        }
    }

    @Test
    public void proposedPropertyResolvesItsDetail() throws Exception {
        JobFixture f = new JobFixture("gap-prop");
        f.close(f.ws, f.cs);
        f.close(f.ws, change(f, "src", "a"));
        IChangeSetHandle toB = change(f, "src", "b");
        f.close(f.ws, toB);
        IWorkspaceHandle ws2 = f.workspace("gap-prop-ws2");
        f.addComponent(ws2);
        HostSupport.internal(scm -> scm.accept(ws2, 0, new IChangeSetHandle[] { f.cs }, null, IScmService.DELTA_PER_INVOCATION, null, null));
        HostSupport.internal(scm -> scm.accept(ws2, 6, new IChangeSetHandle[] { toB }, null, IScmService.DELTA_PER_INVOCATION, null, null));
        IComponentHandle[] comps = { f.comp };
        IChangeDetail detail = HostSupport.internal(scm -> scm.getCurrentPatches(ws2, comps, null))[0].getVersionableChanges().get(0).getChanges().get(0);

        // the property is unset in ws2 as in its configuration, so the proposed value "b" is applied
        ICurrentPatchOperationDescriptor[] ops = { ICurrentPatchOperationDescriptor.FACTORY.autoResolve(f.folder.getItemId(), detail.getId(), false) };
        HostSupport.internal(scm -> scm.applyCurrentPatchOperations(ws2, f.comp, ops, IScmService.DELTA_PER_INVOCATION, null, null));
        ICurrentPatch patch = HostSupport.internal(scm -> scm.getCurrentPatches(ws2, comps, null))[0];
        assertTrue(patch.getVersionableChanges().get(0).getChangeDetail(detail.getId()).isResolved());
    }

    @Test
    public void forcedRenameOfEmptyFolderMergesCollidingFolder() throws Exception {
        JobFixture f = new JobFixture("gap-merge");
        IFolder src = f.folder;
        f.close(f.ws, f.cs);
        f.close(f.ws, change(f, "mid", "a"));
        IChangeSetHandle toDst = change(f, "dst", "b");
        f.close(f.ws, toDst);
        IWorkspaceHandle ws2 = f.workspace("gap-merge-ws2");
        f.addComponent(ws2);
        HostSupport.internal(scm -> scm.accept(ws2, 0, new IChangeSetHandle[] { f.cs }, null, IScmService.DELTA_PER_INVOCATION, null, null));
        // ws2 has its own folder "dst" with a child folder, where the empty "src" is to be renamed
        f.close(ws2, f.addFolder(ws2, "dst"));
        IFolder child = (IFolder) IFolder.ITEM_TYPE.createItem();
        child.setName("child");
        child.setParent((IFolderHandle) f.folder.getItemHandle());
        IChangeSetHandle addChild = f.changeSet(ws2, "add child");
        f.checkIn(ws2, addChild, child);
        f.close(ws2, addChild);
        HostSupport.internal(scm -> scm.accept(ws2, 6, new IChangeSetHandle[] { toDst }, null, IScmService.DELTA_PER_INVOCATION, null, null));
        IComponentHandle[] comps = { f.comp };
        List<IChangeDetail> details = HostSupport.internal(scm -> scm.getCurrentPatches(ws2, comps, null))[0].getVersionableChanges().get(0).getChanges();
        IChangeDetail move = details.get(details.get(0) instanceof IMoveChangeDetail ? 0 : 1), property = details.get(details.get(0) == move ? 1 : 0);

        // forced onto the colliding folder, "src" takes its name and its child; its property is set in the same request
        ICurrentPatchOperationDescriptor[] ops = { ICurrentPatchOperationDescriptor.FACTORY.autoResolve(src.getItemId(), move.getId(), true),
                ICurrentPatchOperationDescriptor.FACTORY.autoResolve(src.getItemId(), property.getId(), false) };
        HostSupport.internal(scm -> scm.applyCurrentPatchOperations(ws2, f.comp, ops, IScmService.DELTA_PER_INVOCATION, null, null));
        IVersionable[] inWs2 = HostSupport.internal(scm -> scm.configurationFetch(ServiceConfigurationProvider.FACTORY.create(ws2, f.comp),
                new IVersionableHandle[] { src, child }, null, null, null));
        assertEquals("dst", inWs2[0].getName());
        assertEquals("b", inWs2[0].getUserProperties().get("p"));
        assertTrue(inWs2[1].getParent().sameItemId(src));
    }

    /** A new change set in the fixture's workspace that gives its folder the name and the value of the property "p". */
    private static IChangeSetHandle change(JobFixture f, String name, String value) throws Exception {
        IChangeSetHandle c = f.changeSet(f.ws, name + ", p=" + value);
        IFolder copy = (IFolder) f.folder.getWorkingCopy();
        copy.setName(name);
        copy.setUserProperty("p", value);
        f.checkIn(f.ws, c, copy);
        return c;
    }

    private static int inWorkspace(IWorkspaceHandle w, IChangeSetHandle[] cs) throws Exception {
        return HostSupport.internal(scm -> scm.changeSetsInWorkspace(w, cs, null, null)).length;
    }

    private static List<Object> suspended() throws Exception {
        IChangeSetHandle[] all = HostSupport.internal(scm -> scm.getSuspended(null, null));
        return Arrays.stream(all).map(h -> (Object) h.getItemId()).toList();
    }
}
