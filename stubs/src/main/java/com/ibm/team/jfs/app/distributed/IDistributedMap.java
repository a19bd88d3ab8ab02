// Stand-in for the host platform: a map shared by the servers of a cluster. Only its serializer
// type is used here: it turns keys and values into the stored form and back.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedMap {

    interface Serializer<T, S> {

        S serialize(T originalInput) throws DistributedOperationException;

        T deserialize(S serializedOutput) throws DistributedOperationException;
    }
}
