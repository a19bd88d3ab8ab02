/*
 * Replication request that one side sends to a remote repository with postRequest over an
 * HttpClient, and that the receiving side answers by running handleRequest inside an SCM
 * transaction. getType returns the code for the request's kind.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import org.apache.commons.httpclient.HttpClient;

public interface IRemoteReplicationRequest {
	
	public Object postRequest(RemoteRepoDescriptor descriptor, HttpClient client) throws TeamRepositoryException;
	
	public IRemoteReplicationResponse handleRequest(ScmTransactionContext rtc) throws TeamRepositoryException;
	
	public int getType();
	
}
