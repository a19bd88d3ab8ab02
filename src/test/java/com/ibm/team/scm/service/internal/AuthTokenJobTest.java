package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.ibm.team.scm.common.IScmAuthService;

/** Auth tokens: a user's token is kept and reused, and the replication servlet admits a request only with it. */
public class AuthTokenJobTest {

    static int replicate(String user, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HostSupport.host().getPort() + "/scmreplicationservice/com.ibm.team.scm.common.internal.rest.IScmRestService/workspaces").openConnection();
        c.setRequestProperty("X-com-ibm-team-userid", user);
        c.setRequestProperty("X-com-ibm-team-scm-token", token);
        return c.getResponseCode();
    }

    @Test
    public void createAndValidateToken() throws Exception {
        String user = "tok" + System.nanoTime();
        HostSupport.signIn(user);
        ScmAuthService auth = (ScmAuthService) HostSupport.service(IInternalScmAuthService.class);
        assertNull(auth.getAuthToken(user));
        IScmAuthService service = HostSupport.service(IScmAuthService.class);
        String token = service.createAuthToken(null);
        assertEquals(ScmAuthToken.TOKEN_SIZE, token.length());
        Thread.sleep(2); // a token set in this very millisecond is not reused
        assertEquals(token, service.createAuthToken(null));
        ScmAuthToken stored = auth.getAuthToken(user);
        assertEquals(token, stored.token);
        assertTrue(stored.roles.contains("JazzUsers"));

        assertEquals(401, replicate(user, token.substring(1) + "!"));
        assertEquals(401, replicate("other" + user, token));
        assertEquals(200, replicate(user, token));
    }
}
