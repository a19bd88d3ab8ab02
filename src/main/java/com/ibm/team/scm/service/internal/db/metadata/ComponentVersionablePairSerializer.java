/*
 * Turns a component/versionable pair into one string for a distributed map by joining the two UUID
 * strings, and splits that string back apart at a fixed length.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

public class ComponentVersionablePairSerializer implements IDistributedMap.Serializer<ComponentVersionablePair, String> {

    /**
     * Fixed length of a UUID string value; deserialize takes exactly this many leading characters
     * as the component ID and the rest as the versionable ID.
     */
    private static final int UUID_LEN = 23;
    
    public ComponentVersionablePair deserialize(String serializedOutput) throws DistributedOperationException {
        UUID compId = UUID.valueOf(serializedOutput.substring(0,UUID_LEN));
        UUID verid = UUID.valueOf(serializedOutput.substring(UUID_LEN));
        return new ComponentVersionablePair(compId,verid);
    }

    public String serialize(ComponentVersionablePair originalInput) throws DistributedOperationException {
        // The component UUID is written first, matching the split order in deserialize.
        return new StringBuilder().append(originalInput.componentId.getUuidValue()).append(originalInput.versionableId.getUuidValue()).toString();
    }
}
