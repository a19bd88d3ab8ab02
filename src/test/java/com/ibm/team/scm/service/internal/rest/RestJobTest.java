package com.ibm.team.scm.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsChangeSetSearchCriteria;
import com.ibm.team.scm.service.internal.HostSupport;
import com.ibm.team.scm.service.internal.JobFixture;
import com.ibm.team.scm.service.internal.utils.Merger;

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

    /** A change set search as the REST service makes it, run as the query service runs it once its licence check has passed. */
    @Test
    public void changeSetSearch() throws Exception {
        JobFixture f = new JobFixture("rcs");
        IChangeSetHandle lib = f.addFolder(f.ws, "rcs-lib");
        new JobFixture("rcs-other");
        ParmsChangeSetSearchCriteria byComponent = new ParmsChangeSetSearchCriteria();
        byComponent.componentItemId = f.comp.getItemId().getUuidValue();
        Set<UUID> inComponent = found(byComponent);
        assertEquals("the one that adds the root folder, and the two", 3, inComponent.size());
        assertTrue(inComponent.containsAll(Set.of(f.cs.getItemId(), lib.getItemId())));
        ParmsChangeSetSearchCriteria byName = new ParmsChangeSetSearchCriteria();
        byName.name = "rcs-lib";
        assertEquals(Set.of(lib.getItemId()), found(byName));
    }

    private static Set<UUID> found(ParmsChangeSetSearchCriteria parms) throws Exception {
        ChangeSetSearchCriteria criteria = (ChangeSetSearchCriteria) ScmRestServiceUtil.convertSearchCriteria(parms);
        return HostSupport.inContext(rtc -> {
            Set<UUID> ids = new HashSet<>();
            Merger.ScmIterator<IChangeSetHandle> it = rtc.getScmMediator().findChangeSets(criteria, null, 512);
            while (it.hasNext(512)) {
                ids.add(it.next(512).getItemId());
            }
            it.close();
            return ids;
        });
    }
}
