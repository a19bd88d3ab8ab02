// Stand-in for the host platform: reads the contributions to one extension point from the
// extension registry and keeps a descriptor for each, made by the subclass. Without a registry
// (no plug-in runtime in this process) there are no contributions.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public abstract class ExtensionRegistryReader<T> {

    private final String namespace;
    private final String extensionPointName;
    private final Map<IConfigurationElement, T> descriptors = new LinkedHashMap<IConfigurationElement, T>();
    private boolean started;

    /** Reads the extension point {@code namespace.extensionPointName}. */
    protected ExtensionRegistryReader(String namespace, String extensionPointName) {
        this.namespace = namespace;
        this.extensionPointName = extensionPointName;
    }

    /** Makes the descriptor of a contributed element; an exception leaves the element out. */
    protected abstract T handleExtensionAdded(IConfigurationElement element) throws Exception;

    protected abstract void handleExtensionRemoved(IConfigurationElement element, T descriptor) throws Exception;

    /** Reads the contributed elements of the extension point. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        if (registry == null) {
            return;
        }
        for (IConfigurationElement element : registry.getConfigurationElementsFor(namespace, extensionPointName)) {
            try {
                T descriptor = handleExtensionAdded(element);
                if (descriptor != null) {
                    descriptors.put(element, descriptor);
                }
            } catch (Exception e) {
                logError("Ignored a contribution to " + namespace + "." + extensionPointName, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /** Drops the descriptors, telling the subclass of each. */
    public synchronized void stop() {
        for (Map.Entry<IConfigurationElement, T> e : descriptors.entrySet()) {
            try {
                handleExtensionRemoved(e.getKey(), e.getValue());
            } catch (Exception ex) {
                logError("Failed to remove a contribution to " + namespace + "." + extensionPointName, ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        descriptors.clear();
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** The descriptors in the order the elements were read. */
    public synchronized List<T> getDescriptors() {
        return new ArrayList<T>(descriptors.values());
    }

    protected void logError(String message) {
        LogFactory.getLog(getClass()).error(message);
    }

    protected void logError(String message, Throwable t) {
        LogFactory.getLog(getClass()).error(message, t);
    }
}
