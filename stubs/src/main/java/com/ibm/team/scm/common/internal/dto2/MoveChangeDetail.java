// Stand-in for the source-control API library: data-transfer object MoveChangeDetail.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.dto.INameItemPair;
import java.util.List;

public interface MoveChangeDetail extends ChangeDetail, IMoveChangeDetail {
    String getBeforeName();
    void setBeforeName(String value);
    String getAfterName();
    void setAfterName(String value);
    UUID getBeforeParentId();
    void setBeforeParentId(UUID value);
    UUID getAfterParentId();
    void setAfterParentId(UUID value);
    List<INameItemPair> getBeforeParentPath();
    List<INameItemPair> getAfterParentPath();
    /** @return the parent folder before the move */
    IFolderHandle getBeforeParent();
    /** @return the parent folder after the move */
    IFolderHandle getAfterParent();
    /** @return the names of the folders down to the new parent, or null if its path is unknown */
    String[] getAfterParentPathHint();
    /** @return whether the parent changes */
    boolean isMove();
}
