// Stand-in for the host platform: who the current request runs for: the user id, the contributor
// record and the roles of the user, and the service it is addressed to. The host sets it on the
// thread that serves the request.
package com.ibm.team.repository.service.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ITeamServiceContext;

public class TeamServiceContext implements ITeamServiceContext {

    private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();

    private final String userid;
    private final IContributorHandle contributor;
    private final Set<String> roles;
    private UUID contributorRecordUUID;
    private ITeamService teamService;

    public TeamServiceContext(String userid, IContributorHandle contributor, UUID contributorRecordUUID,
            Set<String> roles) {
        this.userid = userid;
        this.contributor = contributor;
        this.contributorRecordUUID = contributorRecordUUID;
        this.roles = Collections.unmodifiableSet(new HashSet<String>(roles));
    }

    /** The context of the current thread, or null. */
    public static TeamServiceContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(TeamServiceContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /** A copy of the current context, to change and set in its place for a while. */
    public static TeamServiceContext duplicateContext() {
        TeamServiceContext c = getCurrent();
        if (c == null) {
            throw new IllegalStateException("No service context on this thread"); //$NON-NLS-1$
        }
        TeamServiceContext copy = new TeamServiceContext(c.userid, c.contributor, c.contributorRecordUUID, c.roles);
        copy.teamService = c.teamService;
        return copy;
    }

    public String getUserid() {
        return userid;
    }

    /** The contributor the request runs for. */
    public IContributorHandle getContributor() {
        return contributor;
    }

    public void setContributorRecordUUID(UUID contributorRecordUUID) {
        this.contributorRecordUUID = contributorRecordUUID;
    }

    /** The service the request is addressed to, or null when the host did not name one. */
    public ITeamService getTeamService() {
        return teamService;
    }

    public void setTeamService(ITeamService teamService) {
        this.teamService = teamService;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }
}
