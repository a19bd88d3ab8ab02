// Stand-in for the host platform: a handle to a project area.
package com.ibm.team.process.common;

public interface IProjectAreaHandle extends IProcessAreaHandle {
}
