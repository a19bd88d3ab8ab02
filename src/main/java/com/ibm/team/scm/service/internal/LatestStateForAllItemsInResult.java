/*
 * Carries the result of IScmDataMediator.retrieveLatestStateForAllItemsIn: an array of versionable
 * handles plus one configuration UUID, both fixed at construction.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;

public class LatestStateForAllItemsInResult {

    private IVersionableHandle[] handles;
    private UUID configurationId;

    /**
     * @param array
     * @param uuid
     */
    public LatestStateForAllItemsInResult(IVersionableHandle[] array, UUID uuid) {
        // Keeps the caller's array reference, so later edits to that array show through
        // getHandles.
        handles = array;
        configurationId = uuid;
    }

    /**
     * @return Returns the handles.
     */
    public IVersionableHandle[] getHandles() {
        return handles;
    }
    /**
     * @return Returns the configurationId.
     */
    public UUID getConfigurationId() {
        return configurationId;
    }
}
