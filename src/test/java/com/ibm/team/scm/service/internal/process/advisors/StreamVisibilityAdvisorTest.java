package com.ibm.team.scm.service.internal.process.advisors;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.Test;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.process.StreamPropertyChange;

/** The stream modification advisors, as the host runs them, flag a private stream that becomes visible to a process area. */
public class StreamVisibilityAdvisorTest {

    private static final String FLAG = "com.ibm.team.scm.service.StreamVisibilityAdvisor";

    private String[] advise(Object oldScope, Object newScope) throws Exception {
        IContributorHandle me = HostSupport.signIn("visibility");
        ProcessArea area = (ProcessArea) IProjectArea.ITEM_TYPE.createItem();
        HostSupport.addMember(area, me);
        ModifyStreamOperationData data = new ModifyStreamOperationData(
                (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.generate(), null), 4);
        if (oldScope != null) {
            data.addChange(new StreamPropertyChange("com.team.ibm.scm.visibility", oldScope, newScope));
        }
        AdvisableOperation op = new AdvisableOperation("com.ibm.team.scm.server.modifyStream", data) {
            public IProcessArea getProcessArea() {
                return area;
            }

            public IContributorHandle getContributor() {
                return me;
            }

            public void execute(IProgressMonitor monitor) {
            }
        };
        IReportInfo[] infos = HostSupport.service(IProcessServerService.class).getServerProcess(area).advise(op).getInfos();
        return Arrays.stream(infos).map(IReportInfo::getIdentifier).toArray(String[]::new);
    }

    @Test
    public void onlyPrivateToProcessAreaIsFlagged() throws Exception {
        IReadScope.Factory f = IReadScope.FACTORY;
        assertArrayEquals(new String[] { FLAG }, advise(f.createPrivateScope(), f.createProcessAreaScope()));
        assertArrayEquals(new String[] { FLAG }, advise(f.createTeamAreaPrivateScope(), f.createProcessAreaScope()));
        assertArrayEquals(new String[0], advise(f.createPublicScope(), f.createProcessAreaScope()));
        assertArrayEquals(new String[0], advise(f.createProcessAreaScope(), f.createPrivateScope()));
        assertArrayEquals(new String[0], advise(f.createPrivateScope(), f.createPublicScope()));
        assertArrayEquals(new String[0], advise(null, null));
    }
}
