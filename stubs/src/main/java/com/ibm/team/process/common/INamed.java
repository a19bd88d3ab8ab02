// Stand-in for the host platform: something that has a name.
package com.ibm.team.process.common;

public interface INamed {

    String getName();
}
