// Stand-in for the source-control API library: a change set.
package com.ibm.team.scm.common;

import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ScmPackage;

public interface IChangeSet extends IAuditable, IChangeSetHandle {

    IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getChangeSetType();

    String COMMENT_PROPERTY = "comment"; //$NON-NLS-1$

    String getComment();

    boolean isActive();

    IComponentHandle getComponent();

    IContributorHandle getAuthor();

    List<Change> changes();

    Date getLastChangeDate();
}
