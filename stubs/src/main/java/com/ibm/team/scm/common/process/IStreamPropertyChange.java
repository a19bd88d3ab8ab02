// Stand-in for the source-control API library: the change of one property of a stream (name, description,
// owner, visibility): the current and the new value.
package com.ibm.team.scm.common.process;

public interface IStreamPropertyChange extends IStreamChange {

    Object getCurrentValue();

    Object getNewValue();
}
