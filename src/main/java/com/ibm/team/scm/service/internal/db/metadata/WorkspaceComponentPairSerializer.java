/*
 * Turns a workspace and component pair into one string by joining the two UUID string values, and
 * splits such a string at a fixed offset to rebuild the pair.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

public class WorkspaceComponentPairSerializer implements IDistributedMap.Serializer<WorkspaceComponentPair, String> {

    private static final int UUID_LEN = 23;

    @Override
    public WorkspaceComponentPair deserialize(String serializedOutput) throws DistributedOperationException {
        // The first UUID_LEN characters are read as the workspace id and the rest as the component
        // id, so this relies on serialize having written a workspace value of exactly that length.
        UUID wsId = UUID.valueOf(serializedOutput.substring(0, UUID_LEN));
        UUID compId = UUID.valueOf(serializedOutput.substring(UUID_LEN));
        return new WorkspaceComponentPair(wsId, compId);
    }

    @Override
    public String serialize(WorkspaceComponentPair originalInput) throws DistributedOperationException {
        return new StringBuilder().append(originalInput.workspaceId.getUuidValue()).append(originalInput.componentId.getUuidValue()).toString();
    }

}
