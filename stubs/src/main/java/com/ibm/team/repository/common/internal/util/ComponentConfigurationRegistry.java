// Stand-in for the host platform: the configurations (versions) of the components this server
// runs, as the host registers them; sent to other servers in a request header.
package com.ibm.team.repository.common.internal.util;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.transport.ComponentConfiguration;

public final class ComponentConfigurationRegistry {

    public static final ComponentConfigurationRegistry INSTANCE = new ComponentConfigurationRegistry();

    private final List<ComponentConfiguration> configurations = new ArrayList<ComponentConfiguration>();

    private ComponentConfigurationRegistry() {
    }

    /** Called by the host for each component it runs. */
    public synchronized void register(ComponentConfiguration configuration) {
        configurations.add(configuration);
    }

    /** The registered configurations, or null when none is registered. */
    public synchronized List<ComponentConfiguration> getComponentConfigurations() {
        return configurations.isEmpty() ? null : new ArrayList<ComponentConfiguration>(configurations);
    }

    /** "id1=version1, id2=version2". */
    public static String formatConfigurationsForHttpHeader(List<ComponentConfiguration> configurations) {
        StringBuilder b = new StringBuilder();
        for (ComponentConfiguration c : configurations) {
            if (b.length() > 0) {
                b.append(", "); //$NON-NLS-1$
            }
            b.append(c.getComponentId()).append('=').append(c.getVersion());
        }
        return b.toString();
    }
}
