package com.ibm.team.scm.service.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.host.Host;
import com.ibm.team.scm.common.IScmService;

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
        host();
        TeamServiceContext context = Host.contextFor(userId, Set.of("JazzAdmins", "JazzUsers"));
        TeamServiceContext.setCurrent(context);
        return context.getContributor();
    }

    /** Makes the contributor a member of the process area (before it is saved): one more in its members list. */
    @SuppressWarnings("unchecked")
    public static void addMember(IProcessArea area, IContributorHandle member) {
        ((List<IContributorHandle>) ((EObject) area).eGet(ProcessPackage.eINSTANCE.getProcessArea_Members())).add(member);
    }

    /** A block run with the plug-in's internal source-control service. */
    public interface Internal<T> {
        T run(IScmService internal) throws TeamRepositoryException;
    }

    /** A block run with the plug-in's transaction context. */
    public interface InContext<T> {
        T run(ScmTransactionContext rtc) throws TeamRepositoryException;
    }

    /**
     * Runs the block in the plug-in's own transaction runner with its internal service: where the
     * public methods go once their licence check has passed (the licence service always refuses).
     */
    public static <T> T internal(Internal<T> block) throws Exception {
        ScmService scm = service(ScmService.class);
        return scm.runInTransaction(false, (AbstractScmService.IScmRunnable<T>) (internal, monitor) -> block.run(internal), null);
    }

    /** Runs the block in the plug-in's own transaction runner with its transaction context. */
    public static <T> T inContext(InContext<T> block) throws Exception {
        ScmService scm = service(ScmService.class);
        return scm.runInTransaction(false, (AbstractScmService.IScmTransactionContextRunnable<T>) (rtc, monitor) -> block.run(rtc), null);
    }

    /** The status and body of a GET of the path on the host. */
    public static String[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + host().getPort() + path).openConnection();
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

}
