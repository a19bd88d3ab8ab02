// Stand-in for the host platform: the base of descriptors built from a configuration element of an
// extension; the constructor hands each child element to processChild.
package com.ibm.team.repository.common.transport;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class AbstractElementDescriptor {

    private final String elementName;

    /** {@code elementName}: the kind of element described (names it in messages). */
    protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
        this.elementName = elementName;
        for (IConfigurationElement child : element.getChildren()) {
            processChild(child);
        }
    }

    /** Children that a subclass does not take are not used: they are logged. */
    protected void processChild(IConfigurationElement child) {
        LogFactory.getLog(getClass()).warn("Unexpected element " + child.getName() + " in " + elementName); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected void logError(String message, Throwable t) {
        LogFactory.getLog(getClass()).error(message, t);
    }
}
