/*
 * For process data exported from SCM below schema version 33, adds the modifyBaseline and
 * modifySnapshot team operations and removes the component owner attribute operation. Otherwise it
 * defers to the base class.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.process.internal.service.migration.AbstractProcessMigrationHelper;

/**
 * Adjusts the baseline and snapshot related team operations for process data exported from older SCM versions.
 */
public class ScmProcessMigrationHelper extends AbstractProcessMigrationHelper {

    @Override
    public String[] getTeamOperationsToAdd() {
        // The exported SCM version string is converted to a schema number so it can be compared
        // with SCM_SCHEMA_VER_33.
        String exportedVersion = getExportedVersion("com.ibm.team.scm"); //$NON-NLS-1$
        int exported = ScmMigrationHandler.convert(exportedVersion);
        if (exported < ScmMigrationHandler.SCM_SCHEMA_VER_33) {
            return new String[] { "com.ibm.team.scm.server.modifyBaseline", "com.ibm.team.scm.server.modifySnapshot"  }; //$NON-NLS-1$
        }
        return super.getTeamOperationsToAdd();
    }
    
    @Override
    public String[] getTeamOperationsToRemove() {
        String exportedVersion = getExportedVersion("com.ibm.team.scm"); //$NON-NLS-1$
        int exported = ScmMigrationHandler.convert(exportedVersion);
        // Uses the same version test as getTeamOperationsToAdd, so the additions and the removal
        // always apply together.
        if (exported < ScmMigrationHandler.SCM_SCHEMA_VER_33) {
            return new String[] { "com.ibm.team.scm.server.modifyComponent/modify/component/attributes/owner" }; //$NON-NLS-1$
        }
        return super.getTeamOperationsToRemove();
    }
}
