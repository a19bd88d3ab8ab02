/*
 * Parses a debug request's path and query string. In the path, the segment after "service" is the
 * service name and the next one is the action. All segments after that are kept in order as
 * arguments. The query string becomes key/value properties, and the marshalling code also writes
 * into that same map.
 */
package com.ibm.team.scm.service.internal.debug;

import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.scm.service.internal.Messages;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.osgi.util.NLS;

public class DebugServiceInfo {

	private static final String EQUALS= "="; //$NON-NLS-1$
	private static final String SEPARATOR= ";"; //$NON-NLS-1$
    
	private HttpServletRequest request;
	private String service;
	private String action;
	private String[] segments;
	/**
	 * Returned live by getProperties; AbstractDebugService stores workspaceItemId and
	 * skipWorkspace in it during marshalling.
	 */
	private Map<String,String> properties= new HashMap<String,String>();
    
	public DebugServiceInfo(HttpServletRequest request) throws IOException {
        if (request == null) throw new IllegalArgumentException();
        this.request= request;
        initialize();
	}

	private void initialize() throws IOException {
        
		String uri= request.getPathInfo();
		// The leading slash is removed so the split does not give an empty first segment.
		if (uri.startsWith("/")) uri= uri.substring(1); //$NON-NLS-1$
		String[] uriSegments= uri.split("/"); //$NON-NLS-1$
        
		// Only the first "service" segment counts. For "a/service/s/fetch/x.Y/id", cut is 1.
		int cut= Arrays.asList(uriSegments).indexOf("service"); //$NON-NLS-1$
		if (cut == -1) {
			throw new IllegalArgumentException();
		}
		// A service name and an action must follow "service": with cut 1, at least 4 segments are
		// needed.
		if (uriSegments.length < cut + 3) {
			throw new BadRequestException(NLS.bind(Messages.getString("DebugServiceInfo.INVALID_URI"), uri)); //$NON-NLS-1$
		}
        
		// In the example, 6 segments minus (1 + 3) gives 2 arguments, "x.Y" and "id".
		int segmentsLength= uriSegments.length - (cut + 3);
		this.service= uriSegments[cut+1];
		this.action= uriSegments[cut+2];
		this.segments= new String[segmentsLength];
		System.arraycopy(uriSegments, cut+3, this.segments, 0, segmentsLength);
		String params= request.getQueryString();
		if (params != null) {
			// Pairs are separated by ";", not "&". A piece without exactly one "=" is dropped, so
			// "deep=true;history" keeps only deep. Values stay as sent in the raw query string,
			// undecoded. A repeated key keeps its last value.
			String[] kvp= params.split(SEPARATOR);
			for (String s : kvp) {
				String[] nv= s.split(EQUALS);
				if (nv.length == 2) {
					properties.put(nv[0], nv[1]);
				}
			}
		}
	}
    
	public String getAction() {
		return action;
	}
	
	public String getService() {
		return service;
	}
	
	public String[] getSegments() {
		return segments;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}

}
