// Stand-in for the host platform: an iteration of a development line. The code here only passes
// it on.
package com.ibm.team.process.common;

public interface IIteration {
}
