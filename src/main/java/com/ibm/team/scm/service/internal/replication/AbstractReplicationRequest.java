/*
 * Sends a replication request to a remote repository by wrapping it in a service request and
 * posting it over the given HTTP client.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.InvalidAuthenticationTokenException;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

import org.apache.commons.httpclient.HttpClient;

/**
 * Remote replication.
 */
public abstract class AbstractReplicationRequest implements IRemoteReplicationRequest {

	public AbstractReplicationRequest() {
	}

	/**
	 * The context pins the current service version and the remote repository URI. The private
	 * overload reuses that version for the envelope, so both agree.
	 */
	public Object postRequest(RemoteRepoDescriptor remoteDescriptor, HttpClient httpClient) throws TeamRepositoryException {
		ReplicationMarshallingContext context =
			new ReplicationMarshallingContext(ReplicationMarshallingContext.getCurrentServiceVersion(),
					remoteDescriptor.getRepoURI());

		return postRequest(remoteDescriptor, httpClient, context);
	}

	private Object postRequest(RemoteRepoDescriptor remoteDescriptor, HttpClient httpClient,
			ReplicationMarshallingContext context) throws TeamRepositoryException, InvalidAuthenticationTokenException {
		ReplicationServiceRequest request = new ReplicationServiceRequest(remoteDescriptor.getRepoRoot(),
				context.getVersion(), this);
		
		// The posted envelope carries this request, and the value returned is whatever
		// postRawRequest returns.
		return ReplicationUtil.postRawRequest(ReplicationMarshaller.REPLICATION_SERVICE_REQUEST, request, remoteDescriptor, httpClient, context);
	}

}
