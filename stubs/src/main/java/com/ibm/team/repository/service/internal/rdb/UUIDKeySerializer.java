// Stand-in for the host platform: writes a UUID key of a distributed map as its string form.
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

public class UUIDKeySerializer implements IDistributedMap.Serializer<UUID, String> {

    public String serialize(UUID key) {
        return key.getUuidValue();
    }

    public UUID deserialize(String serialized) {
        return UUID.valueOf(serialized);
    }
}
