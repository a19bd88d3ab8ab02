// Stand-in for the source-control API library: a workspace or stream.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.ScmPackage;

public interface IWorkspace extends ISimpleItem, IWorkspaceHandle {

    IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getWorkspaceType();

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$

    String OWNER_PROPERTY = "owner"; //$NON-NLS-1$

    String VISIBILITY_PROPERTY = "visibility"; //$NON-NLS-1$

    String getName();

    String getDescription();

    boolean isStream();

    IAuditableHandle getOwner();

    IReadScope getReadScope();
}
