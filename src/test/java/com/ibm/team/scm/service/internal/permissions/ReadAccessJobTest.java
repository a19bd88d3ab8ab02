/*
 * Creates a workspace as one user and turns on read permission checks through the context manager
 * service's configuration. It then counts how many workspaces each user finds by that exact name.
 * signInAsUser installs a service context for a user in the JazzUsers group only. found runs the
 * workspace query under whatever context is current.
 */
package com.ibm.team.scm.service.internal.permissions;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.memory.MemoryContributorService;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.service.internal.HostSupport;

/** Read access: a private workspace is found by its owner but not by another user who is no administrator. */
public class ReadAccessJobTest {

    /**
     * The context carries the contributor and record item id that the contributor service holds
     * for userId. Its group set holds only JazzUsers, so no administrator group applies.
     */
    static void signInAsUser(String userId) throws Exception {
        MemoryContributorService contributors = (MemoryContributorService) HostSupport.service(IInternalContributorService.class);
        TeamServiceContext.setCurrent(new TeamServiceContext(userId, contributors.contributorFor(userId),
                contributors.fetchContributorRecordItemIdByUserId(userId), Set.of("JazzUsers")));
    }

    static int found(String name) throws Exception {
        IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
        criteria.setExactName(name);
        // Returns the number of handles on the first page of at most 10 results.
        return HostSupport.service(IScmQueryService.class).findWorkspaces(criteria, 10, null).getItemHandles().size();
    }

    @Test
    public void privateWorkspaceIsHiddenFromOthers() throws Exception {
        // The nanoTime suffixes make names that are not reused by earlier runs against the same
        // host.
        String owner = "owner" + System.nanoTime();
        String name = "pws" + System.nanoTime();
        IContributorHandle ownerHandle = HostSupport.signIn(owner);
        HostSupport.internal(scm -> scm.createWorkspace(ownerHandle, name, "", null, null, null, null, null, null));
        AbstractService contexts = (AbstractService) HostSupport.service(IContextManagerService.class);
        // Checks are switched on only after the workspace exists. The finally block switches them
        // off again even if an assertion fails.
        contexts.setConfigProperty("readPermissionEnabled", "true");
        try {
            signInAsUser(owner);
            assertEquals(1, found(name));
            // A user id that has never been used finds nothing.
            signInAsUser("other" + System.nanoTime());
            assertEquals(0, found(name));
        } finally {
            contexts.setConfigProperty("readPermissionEnabled", "false");
        }
    }
}
