// Stand-in for the host platform: the base of the helpers that adjust process data imported from
// an export of older versions. No import here tells the exported version of a component.
package com.ibm.team.process.internal.service.migration;

public abstract class AbstractProcessMigrationHelper {

    /** The version of the component in the exported data: null, as no import here tells one. */
    public String getExportedVersion(String componentId) {
        return null;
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
