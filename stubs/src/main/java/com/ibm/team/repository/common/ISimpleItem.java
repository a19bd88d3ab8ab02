// Stand-in for the host platform: a simple auditable item.
package com.ibm.team.repository.common;

public interface ISimpleItem extends IAuditable, ISimpleItemHandle {
}
