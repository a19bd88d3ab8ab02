// Stand-in for the host platform: describes an "extensionService" element of an extension: the
// component it belongs to and the implementation it creates once started.
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.IAbstractServiceElementDescriptor;

public interface IExtensionServiceElementDescriptor<T> extends IAbstractServiceElementDescriptor {

    /** The element's "componentId" attribute. */
    String getComponentIdAttribute();

    boolean isStarted();

    /** Creates the implementation; throws if its class can't be made or is of the wrong type. */
    void start() throws TeamServiceRegistryException;

    /** The implementation created by start(); throws if not started. */
    T getImplementation() throws TeamServiceRegistryException;
}
