// Stand-in for the host platform: the context of the request being served: the service it is
// addressed to and the roles of the user it runs for.
package com.ibm.team.repository.common.transport;

public interface ITeamServiceContext {

    /** The service the request is addressed to. */
    ITeamService getTeamService();

    boolean isUserInRole(String role);

    /** A service as the host serves it. */
    interface ITeamService {

        /** The service interface the requests are addressed to. */
        Class<?> getServiceClass();
    }
}
