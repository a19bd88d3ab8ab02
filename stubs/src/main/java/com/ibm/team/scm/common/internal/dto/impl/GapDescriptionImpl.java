// Stand-in for the source-control API library: the plain implementation of GapDescription; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import java.util.ArrayList;
import java.util.List;

public class GapDescriptionImpl implements GapDescription {
    private final List<IVersionableHandle> itemsForWhichThereAreGaps = new ArrayList<>();
    private WorkspaceOperationDescriptor operation;
    private final List errors = new ArrayList();

    @Override
    public List<IVersionableHandle> getItemsForWhichThereAreGaps() {
        return itemsForWhichThereAreGaps;
    }

    @Override
    public WorkspaceOperationDescriptor getOperation() {
        return operation;
    }

    @Override
    public void setOperation(WorkspaceOperationDescriptor value) {
        this.operation = value;
    }

    @Override
    public List getErrors() {
        return errors;
    }
}
