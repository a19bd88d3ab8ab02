// Stand-in for the host platform: the serializer of string keys of a distributed map; a string
// key is stored as itself.
package com.ibm.team.jfs.app.distributed;

public class StringKeySerializer implements IDistributedMap.Serializer<String, String> {

    @Override
    public String serialize(String originalInput) {
        return originalInput;
    }

    @Override
    public String deserialize(String serializedOutput) {
        return serializedOutput;
    }
}
