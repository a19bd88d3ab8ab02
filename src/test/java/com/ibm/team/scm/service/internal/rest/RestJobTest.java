package com.ibm.team.scm.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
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
        // a path for each requested parent: the changed folder, and one with no change on the page
        String src = addedFolder(f.cs);
        String[] paths = post("/service/com.ibm.team.scm.common.rest.IScmRichClientRestService/getConsolidatedParentPaths",
                "contextItemType=Workspace&contextItemNamespace=com.ibm.team.scm&contextItemId=" + f.ws.getItemId().getUuidValue()
                + "&changeSetIds=" + f.cs.getItemId().getUuidValue() + "&changeSetIds=" + lib.getItemId().getUuidValue()
                + "&parentIds=" + src + "&parentIds=" + addedFolder(lib) + "&changedParentIds=" + src);
        assertEquals(paths[1], "200", paths[0]);
        assertTrue(paths[1], paths[1].contains("\"/src\"") && paths[1].contains("\"/lib\""));
    }

    static String addedFolder(IChangeSetHandle cs) throws Exception {
        IChangeSet stored = (IChangeSet) HostSupport.service(IRepositoryItemService.class).fetchItem(cs, null);
        return stored.changes().get(0).item().getItemId().getUuidValue();
    }

    static String[] post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HostSupport.host().getPort() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }
}
