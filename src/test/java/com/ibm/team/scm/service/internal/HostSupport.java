package com.ibm.team.scm.service.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.host.Host;
import com.ibm.team.repository.service.internal.memory.MemoryContributorService;

/**
 * Starts the host as the start command does, once for all tests, and runs calls as a user of it.
 */
public class HostSupport {
    private static Host host;

    public static synchronized Host host() throws Exception {
        if (host == null) {
            host = Host.start(0);
        }
        return host;
    }

    public static <T> T service(Class<T> intf) throws Exception {
        host();
        return AbstractService.lookup(intf);
    }

    /** Makes the calls of this thread run for the given user, as a request of that user would. */
    public static IContributorHandle signIn(String userId) throws Exception {
        MemoryContributorService contributors = (MemoryContributorService) service(IInternalContributorService.class);
        IContributorHandle contributor = contributors.contributorFor(userId);
        TeamServiceContext.setCurrent(new TeamServiceContext(userId, contributor,
                contributors.fetchContributorRecordItemIdByUserId(userId), Set.of("JazzAdmins", "JazzUsers")));
        return contributor;
    }

    /** The status and body of a GET of the path on the host. */
    public static String[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + host().getPort() + path).openConnection();
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

}
