/*
 * Calls ReadUtils.validateCustomContext with a stub context manager that always has read checks on
 * and counts the current user as a member of the team context only. canRead installs a service
 * context holding exactly one group. clear removes that context after each test.
 */
package com.ibm.team.scm.service.internal.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.After;
import org.junit.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

/** Read access by custom context: public for all, private for the owner and admins, else the context's members. */
public class ReadUtilsTest {

    private final UUID owner = UUID.generate(), other = UUID.generate(), team = UUID.generate();

    /**
     * The stub answers membership by the context id alone, regardless of which reader is passed.
     */
    private final IContextManagerService contexts = new IContextManagerService() {
        public boolean isReadPermissionEnabled() {
            return true;
        }

        public boolean isUserInContext(UUID contextId) {
            return team.equals(contextId);
        }
    };

    private boolean canRead(UUID context, UUID reader, String role) throws Exception {
        // The reader's role is the only group in the context; the user name is fixed and the
        // contributor fields are null.
        TeamServiceContext.setCurrent(new TeamServiceContext("reader", null, null, Set.of(role)));
        return ReadUtils.validateCustomContext(contexts, context, owner, reader);
    }

    @After
    public void clear() {
        TeamServiceContext.setCurrent(null);
    }

    @Test
    public void customContextDecidesWhoReads() throws Exception {
        assertTrue(canRead(ReadUtils.CUSTOM_PUBLIC, other, "JazzUsers"));
        assertTrue(canRead(ReadUtils.CUSTOM_PRIVATE, owner, "JazzUsers"));
        assertFalse(canRead(ReadUtils.CUSTOM_PRIVATE, other, "JazzUsers"));
        // The JazzAdmins group lets a non-owner read a private context.
        assertTrue(canRead(ReadUtils.CUSTOM_PRIVATE, other, "JazzAdmins"));
        // A team context is readable by a non-owner through membership.
        assertTrue(canRead(team, other, "JazzUsers"));
        // A context id that is unknown to the stub is refused, even to the owner holding
        // JazzAdmins.
        assertFalse(canRead(UUID.generate(), owner, "JazzAdmins"));
    }
}
