// Stand-in for the source-control API library: a resolved REST resource (workspace, component,
// change set, file...) whose properties the REST API renders.
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IJazzProxy {

    PropertyResult getProperties(PropertyRequest request, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
            throws TeamRepositoryException;

    PropertyResult compare(IJazzProxy other, PropertyRequest request, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
            throws TeamRepositoryException;
}
