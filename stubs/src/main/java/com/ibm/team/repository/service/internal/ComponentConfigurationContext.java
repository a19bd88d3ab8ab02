// Stand-in for the host platform: the configuration (version) of each component that the client
// of the current request runs. The requests that this host takes name no client configuration.
package com.ibm.team.repository.service.internal;

public final class ComponentConfigurationContext {

    private ComponentConfigurationContext() {
    }

    /** The configuration of the component that the requesting client runs: null, as no request here names one. */
    public static String requestingConfiguration(String componentId) {
        return null;
    }
}
