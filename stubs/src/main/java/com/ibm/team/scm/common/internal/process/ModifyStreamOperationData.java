// Stand-in for the source-control API library: the data of a stream modification that the process
// advisors see: the stream, the kind of operation (bits), the changes and an added snapshot name.
package com.ibm.team.scm.common.internal.process;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.process.IModifyStreamOperationData;
import com.ibm.team.scm.common.process.IStreamChange;

public class ModifyStreamOperationData implements IModifyStreamOperationData {

    private final IWorkspaceHandle targetWorkspace;
    private final int operationType;
    private final Map<String, IStreamChange> changes = new LinkedHashMap<String, IStreamChange>();
    private String addedBaselineSetName;

    public ModifyStreamOperationData(IWorkspaceHandle targetWorkspace, int operationType) {
        this.targetWorkspace = targetWorkspace;
        this.operationType = operationType;
    }

    public IWorkspaceHandle getTargetWorkspace() {
        return targetWorkspace;
    }

    /** True when the operation has the bits of {@code type}. */
    public boolean isOperationType(int type) {
        return (operationType & type) == type;
    }

    public void addChange(IStreamChange change) {
        changes.put(change.getIdentifier(), change);
    }

    public IStreamChange getChange(String identifier) {
        return changes.get(identifier);
    }

    public String getAddedBaselineSetName() {
        return addedBaselineSetName;
    }

    public void setAddedBaselineSetName(String name) {
        this.addedBaselineSetName = name;
    }
}
