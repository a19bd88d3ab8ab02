// Stand-in for the source-control API library: the position of one page of a paged fetch (such as
// the pages of an accept queue).
package com.ibm.team.scm.common;

public interface IPageDescriptor {
}
