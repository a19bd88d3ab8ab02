// Stand-in for the source-control API library: a baseline.
package com.ibm.team.scm.common;

import java.sql.Timestamp;
import java.util.Map;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.ScmPackage;

public interface IBaseline extends IAuditable, IBaselineHandle {

    IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getBaselineType();

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String COMMENT_PROPERTY = "comment"; //$NON-NLS-1$

    String getName();

    String getComment();

    IComponentHandle getComponent();

    IContributorHandle getCreator();

    Timestamp getCreationDate();

    int getId();

    Map<String, Object> getCustomAttributes();
}
