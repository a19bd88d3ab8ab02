// Stand-in for the host platform: a virtual resource, a data object the REST services hand out
// under its own location.
package com.ibm.team.repository.common;

public interface IVirtual {

    IVirtualType getVirtualType();

    String getLocation();

    String getEtag();
}
