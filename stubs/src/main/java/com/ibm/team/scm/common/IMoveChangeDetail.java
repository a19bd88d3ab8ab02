// Stand-in for the source-control API library: the move or rename detail of a change in a current patch.
package com.ibm.team.scm.common;

public interface IMoveChangeDetail extends IChangeDetail {

    String getBeforeName();

    String getAfterName();

    IFolderHandle getBeforeParent();

    IFolderHandle getAfterParent();

    String[] getAfterParentPathHint();

    boolean isMove();

    boolean isRename();
}
