/*
 * Reply to a replication request, giving its type code and a map of remote configuration values.
 */
package com.ibm.team.scm.service.internal.replication;

import java.util.Map;

public interface IRemoteReplicationResponse {

	public int getType();
	
	public Map<String, String> getRemoteConfiguration();

}
