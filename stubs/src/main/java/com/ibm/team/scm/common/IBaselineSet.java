// Stand-in for the source-control API library: a snapshot (a set of baselines).
package com.ibm.team.scm.common;

import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.scm.common.internal.ScmPackage;

public interface IBaselineSet extends ISimpleItem, IBaselineSetHandle {

    IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getBaselineSetType();

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String COMMENT_PROPERTY = "comment"; //$NON-NLS-1$

    String getName();

    String getComment();

    IWorkspaceHandle getOwner();

    IContributorHandle getCreator();

    Timestamp getCreationDate();

    List<IBaselineHandle> getBaselines();
}
