/*
 * Base response that holds the remote repository's configuration as a string map, null until
 * setRemoteConfiguration is called; getType returns 0 unless a subclass overrides it.
 */
package com.ibm.team.scm.service.internal.replication;

import java.util.Map;

public class AbstractReplicationResult implements IRemoteReplicationResponse {

	private Map<String, String> remoteConfiguration;
	
	public AbstractReplicationResult() {

	}

	public int getType() {
		return 0;
	}

	public Map<String, String> getRemoteConfiguration() {
		return remoteConfiguration;
	}

	public void setRemoteConfiguration(Map<String, String> remoteConfiguration) {
		this.remoteConfiguration = remoteConfiguration;
	}

}
