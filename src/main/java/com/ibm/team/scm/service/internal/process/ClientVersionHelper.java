/*
 * Maps the requesting client's configuration string for the rtc component onto one of a fixed set
 * of RemoteCapabilities, each of which records whether that client can consume AML.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.ComponentConfigurationContext;
import com.ibm.team.scm.common.providers.ClientCapabilities;

public class ClientVersionHelper {

	private static final String RTC_CONFIG = "com.ibm.team.rtc";
	public static final RemoteCapabilities vUnknown = new RemoteCapabilities(null, false);
	public static final RemoteCapabilities v30 = new RemoteCapabilities("3.0", false);
	public static final RemoteCapabilities v30001 = new RemoteCapabilities("3.0.0.0.1", false);
	public static final RemoteCapabilities v301 = new RemoteCapabilities("3.0.1", true);
	
	/**
	 * Searched in this order; vUnknown has no version id and only serves as the default.
	 */
	public static final RemoteCapabilities[] known = new RemoteCapabilities[]{vUnknown, v30, v30001, v301};
	
	public static class RemoteCapabilities extends ClientCapabilities {
		final String versionId;
		final boolean canHandleAML;
		private RemoteCapabilities(String version, boolean readsAml) {
			this.versionId = version;
			this.canHandleAML = readsAml;
		}
		public boolean consumesAML() {
			return canHandleAML;
		}
	}
	
	public static RemoteCapabilities getClientVersion() throws TeamRepositoryException {
		
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		for (RemoteCapabilities ver : known) {
			// Skips entries without an id so equals is never called on null.
			if (ver.versionId != null)
				if (ver.versionId.equals(config))
					return ver;
		}
		return vUnknown;
	}
	
}
