/*
 * Describes a change to stream flows for the process layer. It keeps the flow arguments it is
 * given, and getIdentifier returns the same fixed string for every instance.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.scm.common.process.IStreamFlowChange;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;

public class StreamFlowChange implements IStreamFlowChange {

    private final ProcessUtils.FlowArgument flowArgs;

    public StreamFlowChange(ProcessUtils.FlowArgument flowArgs) {
        this.flowArgs = flowArgs;
    }

    public String getIdentifier() {
        return "com.team.ibm.scm.flows";
    }

}
