/*
 * Authenticates incoming requests by a user-id header and a token header before handing them to
 * the team server servlet. service reads both headers, looks up the stored token for that user
 * through the internal SCM auth service, and answers with an HTTP error unless the stored token
 * equals the header value. Accepted requests are wrapped so the downstream handling sees the path
 * under /service, an empty servlet path, the header's user as remote user, and the roles stored
 * with the token. getContributorRecord then maps that user id to a contributor record, refusing
 * any call aimed at IScmAuthService.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.servlet.AbstractTeamServerServlet;
import com.ibm.team.scm.common.IScmAuthService;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that authenticates requests by a user id and an auth token header.
 */
public class ScmReplicationServlet extends AbstractTeamServerServlet {

	private static final long serialVersionUID = 7581783493540583542L;

	/**
	 * Second log category used, next to this class's own logger, when the token lookup fails.
	 */
	private static final String COMPONENT_ID = "com.ibm.team.scm"; //$NON-NLS-1$
	
	/**
	 * The auth token header passed for replication requests. 
	 */
	public static final String X_TOKEN = "X-com-ibm-team-scm-token";//$NON-NLS-1$
	
	
	/**
	 * This request wrapper wraps existing incoming requests to mimic the layout
	 * expected by the existing services. Specifically, we serve requests rooted
	 * at /service, and we return no servlet path.
	 */
	protected static class ServletRequestWrapper extends HttpServletRequestWrapper {

		/**
		 * User id taken from the request header; reported as the remote user.
		 */
		protected final String username;
		/**
		 * Roles stored with the matched auth token; isUserInRole answers only from this set.
		 */
		protected final Set<String> roles;
		
		public ServletRequestWrapper(HttpServletRequest request, String username,
				                     Set<String> roles) {
			super(request);
			this.username = username;
			this.roles = roles;
		}
		
		@Override
		public String getPathInfo() {
			// Prefixes the incoming path info, so a request for /foo reaches the services as
			// /service/foo.
			return new StringBuilder("/service").append(super.getPathInfo()).toString(); //$NON-NLS-1$
		}
		
		public String getRemoteUser() {
			return username;
		}
		
		@Override
		public boolean isUserInRole(String role) {
			return roles.contains(role);
		}
		
		@Override
		public String getServletPath() {
			// An empty servlet path pairs with the prefixed path info, so the whole route is read
			// from the path info.
			return "";
		}

	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		final String username = request.getHeader("X-com-ibm-team-userid"); //$NON-NLS-1$
		final String token = request.getHeader(X_TOKEN);
		
		// A missing header of either kind is rejected as 401 before any service lookup.
		if (username == null || token == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		IInternalScmAuthService svc = null;
		try {
			// A registry failure becomes an IOException, while a lookup that simply returns null
			// is answered with 503 below.
			svc = (IInternalScmAuthService)OsgiServicesManager.INSTANCE.getService(IInternalScmAuthService.class, null);
		} catch (TeamServiceRegistryException e) {
			throw new IOException("Could not retrieve the internal scm auth service");
		}
		if (svc == null) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		
		ScmAuthToken authToken = null;
		try {
			authToken = svc.getAuthToken(username);
		} catch (TeamRepositoryException e) {
			// Logged under both this class and the component category; the client only gets a bare
			// 500.
			LogFactory.getLog(ScmReplicationServlet.class.getName()).error(LogMessageUtil.getTREMessage(), e);
			LogFactory.getLog(COMPONENT_ID).error(LogMessageUtil.getTREMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		// An unknown user (no stored token) and a wrong token both get the same 401; the match is
		// exact string equality.
		if (authToken == null || !authToken.token.equals(token)) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		// found a valid token and matching user; pass the request through
		request = new ServletRequestWrapper(request, username, authToken.roles);
		// The wrapped request carries the header's user and the token's roles into the base
		// servlet's handling.
		super.service(request, response);
	}
	
	/**
	 * Any service whose class is IScmAuthService or a subtype of it is refused, so
	 * token-authenticated requests cannot reach the auth service itself.
	 */
	@Override
	protected ContributorRecord getContributorRecord(ITeamServiceContext teamServiceContext, String userId) throws TeamRepositoryException {
		// Not allowed to use this service context.
		if (IScmAuthService.class.isAssignableFrom(teamServiceContext.getTeamService().getServiceClass()))
			throw new TeamRepositoryException("Invoking IScmAuthService using auth-token is forbidden");

        IInternalContributorService contribService;
		try {
			contribService = getInternalContributorService();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(new IllegalStateException("Could not retrieve the internal contributor service"));
		}
		
        final UUID uuid;
        // A null or empty user id resolves to the guest contributor; an id with no record returns
        // null instead of throwing.
        if (userId != null && userId.length() != 0) {
            uuid = contribService.fetchContributorRecordItemIdByUserId(userId);
            if (uuid == null) {
                return null;
            }
        } else {
            uuid = ContributorRecord.GUEST_UUID;
        }
        ContributorRecordHandle handle = (ContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(uuid, null);
        
        IRepositoryItemService repoItemSvc = null;
        try {
			repoItemSvc = getItemService();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(new IllegalStateException("Could not retrieve the repository item service"));
		}
		
		// Fetched in full; failures to find either service above surface as a
		// TeamRepositoryException wrapping an IllegalStateException.
		return (ContributorRecord)repoItemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
	}
}
