// Stand-in for the host platform: the base of the servlets through which the host serves its
// services. It reads the service interface from the path info ("/service/<interface>/..."), asks
// getContributorRecord who the request runs for, sets that as the thread's service context and
// hands the request to the host's own /service/* servlet of the same web application.
package com.ibm.team.repository.servlet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public abstract class AbstractTeamServerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String PREFIX = "/service/"; //$NON-NLS-1$

    @Override
    protected void service(final HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getPathInfo();
        if (path == null || !path.startsWith(PREFIX)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String rest = path.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        final Class<?> serviceClass;
        try {
            serviceClass = Class.forName(slash < 0 ? rest : rest.substring(0, slash));
        } catch (ClassNotFoundException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No service " + rest); //$NON-NLS-1$
            return;
        }
        final ITeamServiceContext.ITeamService teamService = new ITeamServiceContext.ITeamService() {
            public Class<?> getServiceClass() {
                return serviceClass;
            }
        };
        ITeamServiceContext context = new ITeamServiceContext() {
            public ITeamService getTeamService() {
                return teamService;
            }

            public boolean isUserInRole(String role) {
                return request.isUserInRole(role);
            }
        };
        ContributorRecord record;
        try {
            record = getContributorRecord(context, request.getRemoteUser());
        } catch (TeamRepositoryException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            return;
        }
        if (record == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        List<IContributorIdentity> identities = record.getIdentities();
        IContributorHandle contributor = identities.isEmpty() ? null
                : (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(identities.get(0).getId(), null);
        TeamServiceContext previous = TeamServiceContext.getCurrent();
        TeamServiceContext current = new TeamServiceContext(request.getRemoteUser(), contributor,
                record.getItemId(), Collections.<String>emptySet()) {
            @Override
            public boolean isUserInRole(String role) {
                return request.isUserInRole(role);
            }
        };
        current.setTeamService(teamService);
        TeamServiceContext.setCurrent(current);
        try {
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(path);
            // The /service/* servlet reads "/<interface>/..." as its path info.
            dispatcher.forward(new HttpServletRequestWrapper(request) {
                @Override
                public String getPathInfo() {
                    return '/' + rest;
                }
            }, response);
        } finally {
            TeamServiceContext.setCurrent(previous);
        }
    }

    /** The contributor record of the user the request runs for, or null when there is none. */
    protected abstract ContributorRecord getContributorRecord(ITeamServiceContext teamServiceContext, String userId)
            throws TeamRepositoryException;

    protected IInternalContributorService getInternalContributorService() throws TeamServiceRegistryException {
        return service(IInternalContributorService.class);
    }

    protected IRepositoryItemService getItemService() throws TeamServiceRegistryException {
        return service(IRepositoryItemService.class);
    }

    private static <T> T service(Class<T> intf) throws TeamServiceRegistryException {
        try {
            return AbstractService.lookup(intf);
        } catch (IllegalStateException e) {
            throw new TeamServiceRegistryException(e.getMessage(), e);
        }
    }
}
