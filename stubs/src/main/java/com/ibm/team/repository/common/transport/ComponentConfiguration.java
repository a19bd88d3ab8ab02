// Stand-in for the host platform: the configuration (version) of one component this server runs.
package com.ibm.team.repository.common.transport;

public final class ComponentConfiguration {

    private final String componentId;
    private final String version;

    public ComponentConfiguration(String componentId, String version) {
        this.componentId = componentId;
        this.version = version;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getVersion() {
        return version;
    }
}
