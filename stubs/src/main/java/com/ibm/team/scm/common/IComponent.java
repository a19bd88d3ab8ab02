// Stand-in for the source-control API library: a component.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.ScmPackage;

public interface IComponent extends IAuditable, IComponentHandle {

    IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getComponentType();

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String getName();

    IFolderHandle getRootFolder();

    IBaselineHandle getInitialBaseline();
}
