// Stand-in for the host platform: looks up services outside of a service instance, in the
// registry where the host registers every service it creates (AbstractService.register).
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.AbstractService;

public final class OsgiServicesManager {

    public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

    /** A view on the host's registry; the lookups of AbstractService read it. */
    private final AbstractService registry = new AbstractService() {
    };

    private OsgiServicesManager() {
    }

    /**
     * The service registered for {@code serviceInterface}; throws if none is. {@code requester}
     * (who asks) is not used here.
     */
    public Object getService(Class<?> serviceInterface, Object requester) throws TeamServiceRegistryException {
        return getServiceByClass(serviceInterface);
    }

    /** The service registered for {@code serviceInterface}; throws if none is. */
    public Object getServiceByClass(Class<?> serviceInterface) throws TeamServiceRegistryException {
        try {
            return registry.getService(serviceInterface);
        } catch (IllegalStateException e) {
            throw new TeamServiceRegistryException(e.getMessage(), e);
        }
    }
}
