// Stand-in for the host platform: the root item of a repository, whose item id identifies the
// repository.
package com.ibm.team.repository.common;

public interface IRepositoryRoot extends IItemHandle {
}
