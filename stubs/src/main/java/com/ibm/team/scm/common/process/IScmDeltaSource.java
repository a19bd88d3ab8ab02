// Stand-in for the source-control API library: the changes (deltas) of an operation that the process
// advisors look at, all of them or those of one kind.
package com.ibm.team.scm.common.process;

import java.util.Collection;

public interface IScmDeltaSource {

    /** All deltas of the operation. */
    @SuppressWarnings("rawtypes")
    Collection getDeltas();

    /** The deltas that are instances of {@code type}. */
    <DeltaType extends IScmDelta> Iterable<DeltaType> getDeltas(Class<DeltaType> type);

    /** True when the deltas belong to the operation {@code operation}. */
    boolean matchesOperationType(String operation);
}
