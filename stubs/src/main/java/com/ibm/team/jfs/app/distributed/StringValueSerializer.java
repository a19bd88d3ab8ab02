// Stand-in for the host platform: the serializer of string values of a distributed map; a string
// value is stored as its UTF-8 bytes.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

public class StringValueSerializer implements IDistributedMap.Serializer<String, byte[]> {

    @Override
    public byte[] serialize(String originalInput) {
        return originalInput == null ? null : originalInput.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String deserialize(byte[] serializedOutput) {
        return serializedOutput == null ? null : new String(serializedOutput, StandardCharsets.UTF_8);
    }
}
