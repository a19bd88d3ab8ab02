// Stand-in for the source-control API library: a folder.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.ScmPackage;

public interface IFolder extends IVersionable, IFolderHandle {

    IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getFolderType();
}
