// Stand-in for the host platform: checks the configuration properties given to a service before
// the host applies them.
package com.ibm.team.repository.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public abstract class AbstractConfigurationPropertyValidator {

    /** A status for each property found wrong (or checked), by property name. */
    public abstract Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast);
}
