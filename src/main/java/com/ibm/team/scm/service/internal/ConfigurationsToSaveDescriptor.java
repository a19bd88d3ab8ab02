package com.ibm.team.scm.service.internal;

import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;

import java.util.List;

/**
 * Descriptor for a given set of configuration proxies to save and the associated Configurations in the same order.
 */
public class ConfigurationsToSaveDescriptor {
    /**
     * Index i of proxiesToSave corresponds to index i of configsToSave.
     */
    public final List<ConfigurationProxy>   proxiesToSave;
    public final List<Configuration> configsToSave;

    public ConfigurationsToSaveDescriptor(List<ConfigurationProxy> toSave, List<Configuration> cfgToSave){
        // Lists of different sizes are rejected, since the pairing depends on matching positions.
        // Null lists cause a NullPointerException.
        if (toSave.size() != cfgToSave.size()) throw new IllegalArgumentException();
        this.proxiesToSave = toSave;
        this.configsToSave=cfgToSave;
    }
}
