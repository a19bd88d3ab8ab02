// Stand-in for the host platform: the base of the helpers that adjust process data imported from
// an export of older versions. The host sets the exported version of each component before it asks
// for the team operations to add and remove.
package com.ibm.team.process.internal.service.migration;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProcessMigrationHelper {

    private final Map<String, String> exportedVersions = new HashMap<String, String>();

    public void setExportedVersion(String componentId, String version) {
        exportedVersions.put(componentId, version);
    }

    /** The version of the component in the exported data, or null when the export lacks it. */
    public String getExportedVersion(String componentId) {
        return exportedVersions.get(componentId);
    }

    /** The team operations to add to the imported process; none by default. */
    public String[] getTeamOperationsToAdd() {
        return new String[0];
    }

    /** The team operations to remove from the imported process; none by default. */
    public String[] getTeamOperationsToRemove() {
        return new String[0];
    }
}
