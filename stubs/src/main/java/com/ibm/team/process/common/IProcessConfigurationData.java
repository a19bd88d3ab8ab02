// Stand-in for the host platform: a block of configuration in a process area's process (such as
// the definitions of extended attributes).
package com.ibm.team.process.common;

public interface IProcessConfigurationData {

    IProcessConfigurationElement[] getElements();
}
