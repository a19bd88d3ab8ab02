package com.ibm.team.scm.service.internal.webui;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;

/**
 * A service which can return the WebUI base URI for a location, and also create WebUI URIs to the artifacts. 
 */
public interface IScmWebUiRedirectorService {

    /**
     * Get the WebUI base URL.
     * @param location
     * @return
     * @throws TeamRepositoryException 
     */
    public String getWebUIURI(Location location) throws TeamRepositoryException ;

    /**
     * Compute the web url for the given {@link IChangeSetHandle}s. 
     * 
     * @param handle
     * @param workspace
     * @param context 
     * @return
     * @throws TeamRepositoryException 
     */
    public String computeChangeSetWebUiUrl(IChangeSetHandle handle, IWorkspace workspace, String context) throws TeamRepositoryException ;

    /**
     * Return whether or not there a WebUI configured for the given location.
     * @param location
     * @return
     */
    public boolean hasWebUI(Location location);

}
