// Stand-in for the host platform: the properties the repository server was started with (its
// configuration file). The host reads them; nothing sets them at run time.
package com.ibm.team.repository.service.internal.property;

import java.util.Properties;

public final class RepositoryServiceProperties {

    public static final RepositoryServiceProperties INSTANCE = new RepositoryServiceProperties();

    private final Properties properties = new Properties();

    private RepositoryServiceProperties() {
    }

    /** The value of the property, or null. */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
