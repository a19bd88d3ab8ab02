// Stand-in for the host platform: a handle to an item whose states the repository keeps.
package com.ibm.team.repository.common;

public interface IManagedItemHandle extends IItemHandle {

    boolean isAuditable();

    boolean isSimple();
}
