// Stand-in for the source-control API library: a handle to custom attributes.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface ICustomAttributeHandle extends ISimpleItemHandle {
}
