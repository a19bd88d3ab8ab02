package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/** Workspaces: the public method stops at the licence check; behind it a workspace is created and stored. */
public class WorkspaceJobTest {

    /**
     * A copy keeps, for each component's folder, the baseline that last affected it in the source,
     * also where two components stand at the same historic basis index.
     */
    @Test
    public void copyKeepsFolderBaselinesOfEachComponent() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        IWorkspaceHandle ws = (IWorkspaceHandle) HostSupport.internal(scm -> scm.createWorkspace(admin, "copy-src", "", null, null, null, null, null, null))
                .getWorkspace().getItemHandle();
        List<IComponent> components = new ArrayList<IComponent>();
        for (String name : new String[] { "copy-c1", "copy-c2" }) {
            IComponent c = HostSupport.internal(scm -> scm.createComponent(name, admin, null, null));
            IComponentHandle h = (IComponentHandle) c.getItemHandle();
            HostSupport.internal(scm -> scm.updateComponents2(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(h, false) },
                    false, false, IScmService.DELTA_PER_INVOCATION, null, null));
            HostSupport.internal(scm -> scm.getMostRecentBaselinesAffecting(ws, h, new IFolderHandle[] { c.getRootFolder() }, null));
            components.add(c);
        }
        IWorkspaceHandle copy = (IWorkspaceHandle) HostSupport.internal(scm -> scm.copyWorkspace(admin, ws, null, "copy", "", null, null))
                .getWorkspace().getItemHandle();
        for (IComponent c : components) {
            IComponentHandle h = (IComponentHandle) c.getItemHandle();
            UUID[] kept = HostSupport.inContext(rtc -> new UUID[] {
                    FoldersBaselineMapUtility.fetchPreviousBaseline(rtc, copy, h, c.getRootFolder()).getHistoricBasisId(),
                    WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, h, rtc).getBasis().getItemId() });
            assertEquals(kept[1], kept[0]);
        }
    }

    @Test
    public void createWorkspace() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        try {
            HostSupport.service(IScmService.class).createWorkspace(admin, "refused", "", null, null, null, null, null, null);
            fail();
        } catch (LicenseNotGrantedException expected) {
        }
        WorkspaceRefreshResult result = HostSupport.internal(
                scm -> scm.createWorkspace(admin, "ws1", "first", null, null, null, null, null, null));
        IWorkspace stored = (IWorkspace) HostSupport.inContext(rtc -> rtc.fetchLatest(result.getWorkspace()));
        assertEquals("ws1", stored.getName());
        assertTrue(!stored.isStream());
    }
}
