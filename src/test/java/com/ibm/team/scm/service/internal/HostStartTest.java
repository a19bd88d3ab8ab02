package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.service.internal.rest.ScmRestService;

/** The host starts the plug-in's listed services, finds them through getService and routes requests to them. */
public class HostStartTest {

    @Test
    public void listedServiceIsFoundAndAnswersOverHttp() throws Exception {
        assertEquals("[]", HostSupport.host().getFailedServices().toString());
        assertTrue(HostSupport.service(IScmRestService.class) instanceof ScmRestService);
        String[] answer = HostSupport.get("/service/" + IScmRestService.class.getName() + "/workspaces");
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"WorkspaceListDTO\""));
    }
}
