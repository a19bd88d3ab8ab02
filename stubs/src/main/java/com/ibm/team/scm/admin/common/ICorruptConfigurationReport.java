// Stand-in for the host platform: one corrupt configuration in the admin service's report, with
// the handles in it that point at missing items.
package com.ibm.team.scm.admin.common;

import java.util.List;

import com.ibm.team.repository.common.IUnmanagedItemHandle;
import com.ibm.team.repository.common.UUID;

public interface ICorruptConfigurationReport {

    UUID getConfigurationId();

    List<IUnmanagedItemHandle> getDanglingHandles();
}
