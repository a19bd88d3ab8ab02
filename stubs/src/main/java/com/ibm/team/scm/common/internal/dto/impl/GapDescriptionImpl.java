// Stand-in for the source-control API library: the plain implementation of GapDescription; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentToVersionables;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import java.util.ArrayList;
import java.util.List;

public class GapDescriptionImpl implements GapDescription {
    private WorkspaceOperationDescriptor operation;
    private final List errors = new ArrayList();

    /** The gapped items of all components listed in the errors. */
    @Override
    public List<IVersionableHandle> getItemsForWhichThereAreGaps() {
        List<IVersionableHandle> items = new ArrayList<>();
        for (Object error : errors) {
            items.addAll(((ComponentToVersionables) error).getItems());
        }
        return items;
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
