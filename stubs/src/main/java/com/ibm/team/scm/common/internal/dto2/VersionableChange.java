// Stand-in for the source-control API library: data-transfer object VersionableChange.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;
import java.util.List;
import java.util.Map;

public interface VersionableChange extends IVersionableChange {
    UUID getId();
    void setId(UUID value);
    IVersionableHandle getVersionable();
    void setVersionable(IVersionableHandle value);
    String getName();
    void setName(String value);
    int getFlags();
    void setFlags(int value);
    boolean isResolved();
    void setResolved(boolean value);
    UUID getBeforeStateId();
    void setBeforeStateId(UUID value);
    UUID getAfterStateId();
    void setAfterStateId(UUID value);
    UUID getConfigurationStateId();
    void setConfigurationStateId(UUID value);
    UUID getDependsOnId();
    void setDependsOnId(UUID value);
    List<IChangeDetail> getChanges();
    List<UUID> getChildChanges();
    List<INameItemPair> getParentPath();
    /** @return the change detail with the given id, or null */
    IChangeDetail getChangeDetail(UUID id);
    /** @return the change details, by detail id */
    Map<UUID, IChangeDetail> getDetailedChanges();
    /** @return the state before the change, or null */
    IVersionableHandle getBeforeState();
    /** @return the state after the change, or null */
    IVersionableHandle getAfterState();
    /** @return the state in the configuration, or null */
    IVersionableHandle getConfigurationState();
    /** @return the move detail among the change details, or null */
    IMoveChangeDetail getMoveChangeDetail();
    /** @return the names of the folders down to the parent, or null if the path is unknown */
    String[] getParentPathHint();
    /** @return the kind held in the low bits of the flags (1, 2 or 3) */
    int kind();
    /** @return the type held in the flags: 4 no after state, 8 no before state, 12 both */
    int changeType();
}
