// Stand-in for the host platform: the admin service's report of corrupt source-control data.
package com.ibm.team.scm.admin.common;

import java.util.List;

import com.ibm.team.repository.common.IUnmanagedItemHandle;

public interface IScmSanityReport {

    /** Versionables that have no query record. */
    List<IUnmanagedItemHandle> getCorruptVersionables();

    List<ICorruptConfigurationReport> getCorruptConfigurations();

    /** Content hashes whose claims are broken. */
    List<String> getCorruptContentClaims();
}
