package com.ibm.team.scm.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.JobFixture;

/** REST: a created workspace is listed, searched and read through the REST services and the virtual resource route. */
public class RestJobTest {

    static void assertAnswer(String status, String text, String path) throws Exception {
        String[] answer = HostSupport.get(path);
        assertEquals(path, status, answer[0]);
        assertTrue(answer[1], answer[1].contains(text));
    }

    @Test
    public void workspaceOverRest() throws Exception {
        IContributorHandle admin = HostSupport.signIn("ADMIN");
        String name = "rws" + System.nanoTime();
        String id = HostSupport.internal(scm -> scm.createWorkspace(admin, name, "", null, null, null, null, null, null))
                .getWorkspace().getItemId().getUuidValue();
        String quoted = "\"name\":\"" + name + "\"";
        String search = "searchWorkspaces?workspaceNameKind=exact&maxResultSize=10&workspaceName=" + name;
        assertAnswer("200", quoted, "/service/com.ibm.team.scm.common.internal.rest.IScmRestService/workspaces?ownerItemId="
                + admin.getItemId().getUuidValue());
        assertAnswer("200", quoted, "/service/com.ibm.team.scm.common.internal.rest.IScmRestService2/" + search);
        assertAnswer("200", "\"itemId\":\"" + id + "\"", "/service/com.ibm.team.scm.common.rest.IScmRichClientRestService/" + search);
        assertAnswer("200", quoted, "/resource/virtual/com.ibm.team.scm.WorkspaceDTO/" + id);
        assertAnswer("400", "missing workspaceItemId", "/service/com.ibm.team.scm.common.internal.rest.IScmRestService/workspace");
        assertAnswer("400", "/{workspaceItemId}", "/resource/virtual/com.ibm.team.scm.WorkspaceDTO");
    }

    @Test
    public void changeSetsOverRest() throws Exception {
        JobFixture f = new JobFixture("rcs");
        IChangeSetHandle lib = f.addFolder(f.ws, "lib");
        // both change sets of the component are listed with it, as the licensed lists (search, team changes) build them
        ServiceHelperForScm helper = new ServiceHelperForScm((IAbstractScmService) HostSupport.service(IScmRestService.class), Locale.ROOT);
        List<ChangeSetPlusDTO> listed = HostSupport.inContext(rtc -> RestServiceUtil.getChangeSetPlusDTOs(List.of(f.cs, lib), null, true, helper));
        assertEquals(2, listed.size());
        for (ChangeSetPlusDTO dto : listed) {
            assertTrue(f.comp.sameItemId(dto.getChangeSetDTO().getComponent()));
        }
    }
}
