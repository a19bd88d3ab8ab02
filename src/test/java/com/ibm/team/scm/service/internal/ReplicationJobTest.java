package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.junit.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IScmAuthService;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.replication.ReplicationMarshaller;
import com.ibm.team.scm.service.internal.replication.ReplicationMarshallingContext;
import com.ibm.team.scm.service.internal.replication.ReplicationServiceRequest;
import com.ibm.team.scm.service.internal.replication.ReplicationServiceResult;
import com.ibm.team.scm.service.internal.replication.WorkspaceDescriptionRequest;
import com.ibm.team.scm.service.internal.replication.WorkspaceDescriptionResult;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;

/**
 * Replication: a peer asks this host, through the token-checked servlet, for a workspace's
 * description. The request gets through the token check to the distributed and licence checks;
 * behind them the request is answered with the workspace's component.
 */
public class ReplicationJobTest {
    private static final ReplicationMarshaller M = ReplicationMarshaller.getMarshaller();
    private final ReplicationMarshallingContext peer = new ReplicationMarshallingContext(6, "http://peer/");

    private HttpURLConnection post(byte[] body, String user, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HostSupport.host().getPort()
                + "/scmreplicationservice/com.ibm.team.scm.common.internal.IScmReplicationService").openConnection();
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("X-com-ibm-team-userid", user);
            c.setRequestProperty("X-com-ibm-team-scm-token", token);
            c.setRequestProperty("X-com-ibm-team-configuration-versions", CompatibilityUtil.getComponentConfiguration());
        }
        c.getOutputStream().write(body);
        return c;
    }

    private String refusal(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            M.demarshalInputStreamToObject(in, peer);
            fail();
            return null;
        } catch (TeamRepositoryException e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void describeWorkspace() throws Exception {
        JobFixture f = new JobFixture("repl");
        String token = HostSupport.service(IScmAuthService.class).createAuthToken(null);
        UUID root = HostSupport.service(IRepositoryItemService.class).getRepositoryRoot().getItemId();
        byte[] body = M.marshalObjectToBytes(ReplicationMarshaller.REPLICATION_SERVICE_REQUEST,
                new ReplicationServiceRequest(root, 6, new WorkspaceDescriptionRequest(f.ws, Set.of(), new ComponentFilter(Set.of(f.comp.getItemId()), true))), peer);

        assertEquals(401, post(body, null, null).getResponseCode());
        assertEquals(401, post(body, "ADMIN", token + "x").getResponseCode());
        AbstractService internal = (AbstractService) HostSupport.service(IInternalScmService.class);
        String refused = refusal(post(body, "ADMIN", token));
        assertTrue(refused, refused.startsWith("TeamRepositoryException")); // distributed source control is off
        internal.setConfigProperty("enable.distributed", "true");
        try {
            refused = refusal(post(body, "ADMIN", token));
            assertTrue(refused, refused.startsWith("LicenseNotGrantedException"));
        } finally {
            internal.setConfigProperty("enable.distributed", "false");
        }

        ReplicationServiceRequest read = (ReplicationServiceRequest) M.demarshalInputStreamToObject(new ByteArrayInputStream(body), peer);
        ReplicationServiceResult result = HostSupport.inContext(rtc -> read.handleRequest(rtc));
        WorkspaceDescriptionResult described = (WorkspaceDescriptionResult) M.demarshalInputStreamToObject(
                new ByteArrayInputStream(M.marshalObjectToBytes(ReplicationMarshaller.REPLICATION_SERVICE_RESULT, result, peer)), peer);
        assertEquals(f.ws.getItemId(), described.getWorkspaceHandle().getItemId());
        assertEquals(Set.of(f.comp.getItemId()), described.getComponentIds());
        assertEquals(f.cs.getItemId(), described.getChangeSetsAfterBasis(f.comp.getItemId()).get(0).getItemId());
    }
}
