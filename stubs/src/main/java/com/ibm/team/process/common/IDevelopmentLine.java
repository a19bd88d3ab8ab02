// Stand-in for the host platform: a development line (a timeline of iterations) of a process
// area. The code here only passes it on.
package com.ibm.team.process.common;

public interface IDevelopmentLine {
}
