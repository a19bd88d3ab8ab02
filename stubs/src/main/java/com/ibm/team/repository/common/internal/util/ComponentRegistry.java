// Stand-in for the host platform: what the host knows of the components it runs: which component
// owns an item type (the component of a type is its namespace) and the version of each service
// interface, as the host registers them.
package com.ibm.team.repository.common.internal.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.IItemType;

public final class ComponentRegistry {

    public static final ComponentRegistry INSTANCE = new ComponentRegistry();

    private final Map<String, String> serviceVersions = new ConcurrentHashMap<String, String>();

    private ComponentRegistry() {
    }

    public String getComponentId(IItemType type) {
        return type.getNamespaceURI();
    }

    /** Called by the host for each service it runs that declares a version. */
    public void registerServiceVersion(String serviceInterfaceName, String version) {
        serviceVersions.put(serviceInterfaceName, version);
    }

    /** The version the host registered for the service; throws if none was registered. */
    public String getServiceVersion(String serviceInterfaceName) {
        String version = serviceVersions.get(serviceInterfaceName);
        if (version == null) {
            throw new IllegalArgumentException("No version registered for service " + serviceInterfaceName); //$NON-NLS-1$
        }
        return version;
    }
}
