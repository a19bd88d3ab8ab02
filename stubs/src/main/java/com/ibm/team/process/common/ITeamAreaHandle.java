// Stand-in for the host platform: a handle to a team area.
package com.ibm.team.process.common;

public interface ITeamAreaHandle extends IProcessAreaHandle {
}
