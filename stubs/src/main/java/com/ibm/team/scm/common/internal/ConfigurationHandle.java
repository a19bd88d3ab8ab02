// Stand-in for the source-control API library: the model side of a handle to configurations.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.SimpleItemHandle;

public interface ConfigurationHandle extends SimpleItemHandle {
}
