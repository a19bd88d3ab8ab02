package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.scm.common.internal.IScmReplicationService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

/**
 * A remote replication request
 * 
 * 
 */
public class ReplicationServiceRequest {

    private final UUID repositoryId;
    private final int serviceVersion;
    private final IRemoteReplicationRequest request;

    /**
     * Constructor
     * @param repositoryId the repository id
     * @param serviceVersion the version of the service
     * @param request the request itself
     */
    public ReplicationServiceRequest(UUID repositoryId, int serviceVersion,
            IRemoteReplicationRequest request) {
        this.repositoryId=repositoryId;
        this.serviceVersion=serviceVersion;
        this.request=request;
    }

    /**
     * Getter
     * @return the repository id
     */
    public UUID getRepositoryId() {
        return repositoryId;
    }

    /**
     * Getter
     * @return the service version
     */
    public int getServiceVersion() {
        return serviceVersion;
    }

    /**
     * Getter
     * @return the request type
     */
    public int getType() {
        return request.getType();
    }

    /**
     * Getter
     * @return the request
     */
    public IRemoteReplicationRequest getRequest() {
        return request;
    }

    public static String getSupportedVersion() {
        return ComponentRegistry.INSTANCE.getServiceVersion(IScmReplicationService.class.getName());
    }

    /**
     * Handle the replication request on behalf of the server. Exceptions raised while handling
     * the request are returned as an exception result.
     * @param rtc the transaction context
     * @return the result (or exception)
     */
    public ReplicationServiceResult handleRequest(ScmTransactionContext rtc) {
        try {
            IRemoteReplicationResponse result = getRequest().handleRequest(rtc);
            return new ReplicationServiceResult(result);
        } catch (Exception e) {
            return new ReplicationServiceResult(ReplicationMarshaller.EXCEPTION, e);
        }
    }

}
