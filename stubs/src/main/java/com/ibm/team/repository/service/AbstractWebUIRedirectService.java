// Stand-in for the host platform: the base of the services that map locations to web UI URLs.
package com.ibm.team.repository.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractWebUIRedirectService extends AbstractService implements IWebUIRedirectService {

    /**
     * The URL of the web UI on the repository of {@code location} (the public repository when it is
     * null): the web UI of the project area named {@code projectAreaName}, or its start page when
     * the name is empty.
     */
    protected String getWebAppUri(Location location, String projectAreaName) throws TeamRepositoryException, UnsupportedEncodingException {
        String repo = location != null && location.getRepoUri() != null ? location.getRepoUri() : getPublicRepositoryURL();
        StringBuilder builder = new StringBuilder(repo == null ? "" : repo); //$NON-NLS-1$
        if (builder.length() == 0 || builder.charAt(builder.length() - 1) != '/') {
            builder.append('/');
        }
        builder.append("web"); //$NON-NLS-1$
        if (projectAreaName != null && projectAreaName.length() > 0) {
            builder.append("/projects/").append(URLEncoder.encode(projectAreaName, "UTF-8").replace("+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return builder.toString();
    }

    /** The current state of the item that {@code location} names. */
    protected IItem getItem(Location location) throws TeamRepositoryException {
        return getService(IRepositoryItemService.class).fetchItem(location.getItemHandle(), IRepositoryItemService.COMPLETE);
    }
}
