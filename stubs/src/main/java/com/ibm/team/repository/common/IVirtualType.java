// Stand-in for the host platform: the type of a virtual (REST-only) resource.
package com.ibm.team.repository.common;

public interface IVirtualType extends IType {
}
