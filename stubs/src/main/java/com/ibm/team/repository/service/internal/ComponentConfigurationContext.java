// Stand-in for the host platform: the configuration (version) of each component that the client
// of the current request runs. The host sets it from the request.
package com.ibm.team.repository.service.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ComponentConfigurationContext {

    private static final ThreadLocal<Map<String, String>> CURRENT = new ThreadLocal<Map<String, String>>();

    private ComponentConfigurationContext() {
    }

    /** Called by the host: the configuration of each component the requesting client runs. */
    public static void setRequestingConfigurations(Map<String, String> configurations) {
        if (configurations == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(Collections.unmodifiableMap(new HashMap<String, String>(configurations)));
        }
    }

    /** The configuration of the component that the requesting client runs, or null. */
    public static String requestingConfiguration(String componentId) {
        Map<String, String> configurations = CURRENT.get();
        return configurations == null ? null : configurations.get(componentId);
    }
}
