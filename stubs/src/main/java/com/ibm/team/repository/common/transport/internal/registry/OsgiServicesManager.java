// Stand-in for the host platform: looks up services outside of a service instance, in the
// registry where the host registers every service it creates (AbstractService.register), and
// keeps the descriptors of the scheduled tasks the host creates, with the owners of their
// activation.
package com.ibm.team.repository.common.transport.internal.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.AbstractService;

public final class OsgiServicesManager {

    public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

    /** A view on the host's registry; the lookups of AbstractService read it. */
    private final AbstractService registry = new AbstractService() {
    };

    private final Map<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> bundleActivationOwners = new ConcurrentHashMap<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>>();

    private OsgiServicesManager() {
    }

    /** The descriptors of the tasks the host created (their implementations are proxies of them), with their activation owners; the host fills it. */
    public Map<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> getBundleActivationOwnerMap() {
        return bundleActivationOwners;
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
