// Stand-in for the source-control API library: the implementation of the query model of a
// workspace or stream.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseFlowEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;

public class WorkspaceQueryModelImpl extends ItemQueryModelImpl implements BaseWorkspaceQueryModel.WorkspaceQueryModel,
        BaseWorkspaceQueryModel.ManyWorkspaceQueryModel {

    public WorkspaceQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getWorkspace());
    }

    public BaseFlowEntryQueryModel.ManyFlowEntryQueryModel flows() {
        return reference("flows", FlowEntryQueryModelImpl.class); //$NON-NLS-1$
    }

    public IStringField name() {
        return field("name"); //$NON-NLS-1$
    }

    public IStringField normalizedName() {
        return field("normalizedName"); //$NON-NLS-1$
    }

    public IBooleanField stream() {
        return field("stream"); //$NON-NLS-1$
    }

    public IUUIDField customContext() {
        return field("customContext"); //$NON-NLS-1$
    }

    public INumericField readPermissionMode() {
        return field("readPermissionMode"); //$NON-NLS-1$
    }

    public BaseItemHandleQueryModel.ItemHandleQueryModel owner() {
        return reference("owner", ItemQueryModelImpl.class); //$NON-NLS-1$
    }
}
