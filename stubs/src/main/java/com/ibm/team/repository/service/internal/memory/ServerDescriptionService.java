// Stand-in for the host platform: describes the server; the public URI root is the
// "publicUriRoot" configuration property.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

public class ServerDescriptionService extends AbstractService implements IServerDescriptionService {

    public String getPublicUriRoot() {
        return getStringConfigProperty("publicUriRoot"); //$NON-NLS-1$
    }
}
