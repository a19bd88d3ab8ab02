// Stand-in for the source-control API library: one change that a stream modification makes (a property,
// the flows or the components), named by its identifier.
package com.ibm.team.scm.common.process;

public interface IStreamChange {

    String getIdentifier();
}
