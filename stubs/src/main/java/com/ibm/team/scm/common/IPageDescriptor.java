// Stand-in for the source-control API library: IPageDescriptor.
package com.ibm.team.scm.common;

public interface IPageDescriptor {
}
