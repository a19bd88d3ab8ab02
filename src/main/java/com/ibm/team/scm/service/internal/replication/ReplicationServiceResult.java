package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.OutputStream;

/**
 * The result of a remote replication request
 * 
 * 
 */
public class ReplicationServiceResult {

    private final Object result;
    private final int type;

    /**
     * Constructor
     * @param result the result of a replication request
     */
    public ReplicationServiceResult(IRemoteReplicationResponse result) {
        this.result=result;
        this.type=result.getType();
    }

    /**
     * Constructor
     * @param e the exception indicating an error on the server
     */
    public ReplicationServiceResult(int type, Throwable e) {
        this.type=type;
        this.result=e;
    }

    /**
     * Getter
     * @return the replication request type
     */
    public int getType() {
        return type;
    }

    /**
     * Getter
     * @return the replication request result or an exception
     */
    public Object getResult() {
        return result;
    }

    /**
     * Writes the RESULT type int followed by the configuration string and the nested result, the
     * layout that BasicMarshaller reads back.
     */
    public void marshalToStream(OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
        ReplicationMarshaller.getMarshaller().marshalObjectToOutputStream(ReplicationMarshaller.REPLICATION_SERVICE_RESULT, this, outputStream, context);
    }

}
