/*
 * Holds the replication service version and remote URI for one marshalling exchange, together with
 * the peer's component configuration, which is parsed from a comma-separated list of id=version
 * pairs. Static helpers check an incoming version string or client configuration and throw
 * UnsupportedServiceVersionException, with the current service version, when it is not accepted.
 * Handlers consult supportsVersion, and getMarshallingConfiguration decides whether the
 * configuration changes the marshalled form.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.scm.common.internal.IScmReplicationService;
import com.ibm.team.scm.common.internal.UnsupportedServiceVersionException;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.osgi.util.NLS;

/**
 * This class holds the context information for serializing/deserializing
 */
public class ReplicationMarshallingContext {

    private final int version;
    private final String remoteRepoURI;
    /**
     * Null until set; a result envelope sets it after the context is created, when the remote
     * configuration string is read.
     */
    private Map<String, String> clientConfig;

    /**
     * Constructor
     * @param version the version of the replication service
     * @param remoteRepoURI the URL of the repository (used to aid diagnostics)
     */
    public ReplicationMarshallingContext(int version, String remoteRepoURI) {
        this.version=version;
        this.remoteRepoURI=remoteRepoURI;
    }

    public ReplicationMarshallingContext(int version, HttpServletRequest request) {
        this.version=version;
        this.remoteRepoURI=request.getRequestURL().toString();
        // The configuration comes from a request header; when the header is absent, clientConfig
        // stays null.
        String clientConfig = request.getHeader("X-com-ibm-team-configuration-versions"); //$NON-NLS-1$
        if (clientConfig != null) {
            setClientConfiguration(clientConfig);
        }
    }
    /**
     * Constructor
     * @param version the version of the replication service
     * @param remoteRepoURI the URL of the repository (used to aid diagnostics)
     */
    public ReplicationMarshallingContext(String version, String remoteRepoURI) {
        // A non-numeric string makes Integer.parseInt throw NumberFormatException.
        this(Integer.parseInt(version), remoteRepoURI);
    }

    /**
     * Constructor
     * @param version the version of the replication service
     * @param request the HTTP Servlet Request
     */
    public ReplicationMarshallingContext(String version, HttpServletRequest request) {
        this(Integer.parseInt(version), request);
    }


    /**
     * Getter
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Getter
     * @return the repository URI (used to aid diagnostics)
     */
    public String getRemoteRepoURI() {
        return remoteRepoURI;
    }

    public static int getCurrentServiceVersion() {
        // Read from the component registry as a string and parsed, so a non-numeric registry value
        // throws NumberFormatException.
        return Integer.parseInt(ComponentRegistry.INSTANCE.getServiceVersion(IScmReplicationService.class.getName()));
    }

    public boolean supportsVersion(int testVersion) {
        // Version 0 (unknown) accepts every tested version. Otherwise, a context at version 5
        // supports tests for 2 through 5 but not 6.
        if (version == ReplicationMarshaller.REPLICATION_UNKNOWN_SERVICE_VERSION)
            return true;

        if (version >= testVersion) {
            return true;
        }

        return false;
    }

    public static boolean isVersionSupported(int version) {
        // The accepted range runs from 6 up to the current version; with a current version of 8,
        // the values 6, 7 and 8 pass, while 5 and 9 fail.
        if (getCurrentServiceVersion() >= version && version >= ReplicationMarshaller.REPLICATION_SERVICE_VERSION_6) {
            return true;
        }
        return false;
    }

    private static boolean isVersionSupported(String versionString) {
        try {
            return isVersionSupported(Integer.parseInt(versionString));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void verifyVersion(String versionString, String requestURL)
            throws TeamRepositoryException, UnsupportedServiceVersionException {
        // A missing version string is a plain TeamRepositoryException, not a version mismatch.
        if (versionString == null) {
            throw new TeamRepositoryException(Messages.getString("ScmReplicationService.1")); //$NON-NLS-1$
        } else if (!isVersionSupported(versionString)) {
            // The current service version goes both into the message and, as a string, into the
            // exception.
            throw new UnsupportedServiceVersionException(NLS.bind(Messages.getString("ScmReplicationService.7"), //$NON-NLS-1$
                    new Object[] {versionString, Integer.valueOf(getCurrentServiceVersion()), requestURL}), Integer.toString(getCurrentServiceVersion()));
        }
    }

    public static void verifyServiceRequestVersion(String clientConfig, String requestURL)
            throws TeamRepositoryException, UnsupportedServiceVersionException {
        // Clients before the 5.0 configuration level are rejected.
        Map<String, String> config = splitConfig(clientConfig);
        // A null or empty configuration string makes splitConfig return null, which is rejected
        // like a missing version.
        if (config == null) {
            throw new TeamRepositoryException(Messages.getString("ScmReplicationService.1")); //$NON-NLS-1$
        } else if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_500, config)) {
            throw new UnsupportedServiceVersionException(
                    NLS.bind(Messages.getString("ScmReplicationService.8"), requestURL), //$NON-NLS-1$
                    Integer.toString(getCurrentServiceVersion()));
        }
    }

    public void setClientConfiguration(String configuration) {
        clientConfig = splitConfig(configuration);
    }

    public void setClientConfiguration(Map<String, String> clientConfiguration) {
        clientConfig = clientConfiguration;
    }

    private static Map<String, String> splitConfig(String configuration) {
        if (configuration == null || configuration.length() == 0) {
            return null;
        }
        // For example, "a=1, b=2" becomes {a=1, b=2} with keys and values trimmed. A repeated id
        // keeps the later value, and an entry without '=' makes split[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] configurations = configuration.split(","); //$NON-NLS-1$
        // Initial capacity is sized from the entry count; for 3 entries it is 3*4/3+1 = 5.
        int hashmapSize = (configurations.length * 4 / 3) + 1;
        Map<String, String> configMap = new HashMap<String, String>(hashmapSize);
        for (String config : configurations) {
            String[] split = config.split("="); //$NON-NLS-1$
            String configurationComponentId = split[0].trim();
            String configurationVersion = split[1].trim();
            configMap.put(configurationComponentId, configurationVersion);
        }
        return configMap;
    }

    /**
     * Returns the client configuration for marshalling when the client is before the
     * 6.0.1 configuration level, otherwise null.
     */
    public Map<String, String> getMarshallingConfiguration() {
        if (clientConfig == null) {
            return null;
        }
        // Clients at 6.0.1 or later get null, so the marshallers use their default form.
        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601, clientConfig)) {
            return clientConfig;
        }
        return null;
    }

    public Map<String, String> getClientConfiguration() {
        // Returns the held map itself, which may be null.
        return clientConfig;
    }
}
