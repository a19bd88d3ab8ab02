// Stand-in for the source-control API library: the change of the flows of a stream.
package com.ibm.team.scm.common.process;

public interface IStreamFlowChange extends IStreamChange {
}
