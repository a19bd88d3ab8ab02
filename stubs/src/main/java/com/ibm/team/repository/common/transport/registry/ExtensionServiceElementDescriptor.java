// Stand-in for the host platform: an "extensionService" element of an extension; start() creates
// the class named by its "implementationClass" attribute, which must implement the given interface.
package com.ibm.team.repository.common.transport.registry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

public class ExtensionServiceElementDescriptor<T> implements IExtensionServiceElementDescriptor<T> {

    private final IConfigurationElement element;
    private final Class<T> serviceInterface;
    private volatile T implementation;

    public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> serviceInterface) {
        this.element = element;
        this.serviceInterface = serviceInterface;
    }

    public String getComponentIdAttribute() {
        return element.getAttribute("componentId"); //$NON-NLS-1$
    }

    public String getImplementationClassAttribute() {
        return element.getAttribute("implementationClass"); //$NON-NLS-1$
    }

    public boolean isStarted() {
        return implementation != null;
    }

    public synchronized void start() throws TeamServiceRegistryException {
        if (implementation != null) {
            return;
        }
        Object created;
        try {
            created = element.createExecutableExtension("implementationClass"); //$NON-NLS-1$
        } catch (CoreException e) {
            throw new TeamServiceRegistryException("Cannot create " + getImplementationClassAttribute(), e); //$NON-NLS-1$
        }
        if (!serviceInterface.isInstance(created)) {
            throw new TeamServiceRegistryException(getImplementationClassAttribute() + " does not implement " //$NON-NLS-1$
                    + serviceInterface.getName());
        }
        implementation = serviceInterface.cast(created);
    }

    public T getImplementation() throws TeamServiceRegistryException {
        T result = implementation;
        if (result == null) {
            throw new TeamServiceRegistryException(getImplementationClassAttribute() + " is not started"); //$NON-NLS-1$
        }
        return result;
    }
}
