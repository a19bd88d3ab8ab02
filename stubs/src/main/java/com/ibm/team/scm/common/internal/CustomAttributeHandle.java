// Stand-in for the source-control API library: the model side of a handle to custom attributes.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.scm.common.ICustomAttributeHandle;

public interface CustomAttributeHandle extends SimpleItemHandle, ICustomAttributeHandle {
}
