/*
 * Serves GET and HEAD for the SCM debug service. The only action handled is "fetch", which sends
 * the requested item and, in deep mode, its related items as a gzip-compressed tar download.
 * Errors become an HTTP error response while the response is still uncommitted. After that they
 * are written into the archive as an EXCEPTION entry. Either way the error is then rethrown as an
 * IOException.
 */
package com.ibm.team.scm.service.internal.debug;

import com.ibm.team.internal.repository.rcp.tar.TarOutputStream;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.scm.common.IScmDebugRestService;
import com.ibm.team.scm.service.internal.Messages;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

/**
 * Service implementation for the debug service connected to the Source Control application.
 */
public class DebugRestService extends AbstractDebugService implements IScmDebugRestService {

	public void perform_GET(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		perform_GETorHEAD(req, resp);
	}

	public void perform_HEAD(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		perform_GETorHEAD(req, resp);
	}
    
	/**
	 * Implementation for GET and HEAD
	 * Supported Actions: fetch
	 * Parameters: deep=true
	 * 
	 * Example: http://localhost:9445/ccm/service/com.ibm.team.scm.service.rest.IScmDebugRestService/scm/fetch/com.ibm.team.scm.Workspace/_AJWEcTgLEeCu5f42VPAumw
	 * @param req
	 * @param resp
	 * @throws IOException
	 */
	private void perform_GETorHEAD(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		DebugServiceInfo info= new DebugServiceInfo(req);
		String action= info.getAction();
		if ("fetch".equals(action)) { //$NON-NLS-1$
			TarOutputStream output= null;
			try {
				// The tar stream writes through gzip straight to the response, so bytes can reach
				// the client before marshalling finishes.
				GZIPOutputStream zip= new GZIPOutputStream(resp.getOutputStream());
				output= new TarOutputStream(zip);
				fetch(info, resp, output);
			} catch (Exception e) {
				// something went wrong
				// is it too late or can we return the error properly as an  HTTP error?
				if(resp.isCommitted()) {
					try {
						serializeException(e, output, req);
					} catch (TeamRepositoryException e1) {
						// just ignore... not much we can do
					}
				}
				else {
					ServerHttpUtil.serializeError(req, resp, getRequestRepositoryURL(), e);
				}
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				// Other exceptions are rethrown as an IOException carrying only the message.
				throw new IOException(e.getMessage());
			}
			finally {
				// Closing here ends the archive on both the success and failure paths. Errors from
				// closing are ignored.
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// Any action other than "fetch", including a null one, is reported to the client and
			// then thrown.
			BadRequestException e= new BadRequestException(NLS.bind(Messages.getString("DebugRestService.UNKNOWN_ACTION"), action)); //$NON-NLS-1$
			ServerHttpUtil.serializeError(req, resp, getRequestRepositoryURL(), e);
			throw e;
		}
	}

	private void fetch(DebugServiceInfo info, HttpServletResponse resp, TarOutputStream output) throws IOException, TeamRepositoryException {
		// The segments are the type id, the item id and an optional state id. For example,
		// ["com.ibm.team.scm.Workspace", "<id>"] fetches the current workspace state.
		String[] segments= info.getSegments();
		if (segments.length < 2) {
			throw new BadRequestException(Messages.getString("DebugRestService.MISSING_ID_TYPE")); //$NON-NLS-1$
		}
		String typeId= segments[0];
		String id= segments[1];
		String stateId;
        stateId = (segments.length > 2) ? segments[2] : null;
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/octet-stream"); //$NON-NLS-1$
        // The download name is "<id>.tar.gz". The headers are set before the item lookup, so a
        // lookup failure comes after them.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".tar.gz\""); //$NON-NLS-1$ //$NON-NLS-2$
        IItem toMarshal= fetch(typeId, id, stateId);
        marshal(toMarshal, output, info);
	}
}
