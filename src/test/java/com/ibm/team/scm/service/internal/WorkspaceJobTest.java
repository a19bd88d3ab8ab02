/*
 * Shows that workspace creation through the public IScmService throws LicenseNotGrantedException
 * for ADMIN, while the same call through HostSupport.internal creates the workspace and stores it.
 */
package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;

/** Workspaces: the public method stops at the licence check; behind it a workspace is created and stored. */
public class WorkspaceJobTest {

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
        // The refresh result's workspace is fetched anew, so name and kind are checked on the
        // stored item.
        IWorkspace stored = (IWorkspace) HostSupport.inContext(rtc -> rtc.fetchLatest(result.getWorkspace()));
        assertEquals("ws1", stored.getName());
        assertTrue(!stored.isStream());
    }
}
