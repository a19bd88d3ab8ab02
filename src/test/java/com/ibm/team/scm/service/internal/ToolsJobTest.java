package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.IScmToolsService;

/** The repository tools: where a change set is found. */
public class ToolsJobTest {

    @Test
    public void findChangeSet() throws Exception {
        JobFixture f = new JobFixture("tools");
        IWorkspaceHandle ws2 = f.workspace("tools-ws2");
        f.addComponent(ws2);
        f.close(f.ws, f.cs);
        HostSupport.internal(scm -> scm.accept(ws2, 0, new IChangeSetHandle[] { f.cs }, null, IScmService.DELTA_PER_INVOCATION, null, null));
        // In the first workspace the change set has a successor.
        f.close(f.ws, f.rename(f.ws, "src2"));
        String report = HostSupport.service(IScmToolsService.class).findChangeSet(f.cs, null);
        assertTrue(report, report.contains("Workspace tools-ws (") && report.contains("Workspace tools-ws2 ("));
        assertFalse(report, report.contains("tools-stream"));
    }
}
