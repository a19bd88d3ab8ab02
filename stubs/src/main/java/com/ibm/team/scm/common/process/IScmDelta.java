// Stand-in for the source-control API library: one change that an operation makes, handed to the process
// advisors through an IScmDeltaSource.
package com.ibm.team.scm.common.process;

public interface IScmDelta {
}
