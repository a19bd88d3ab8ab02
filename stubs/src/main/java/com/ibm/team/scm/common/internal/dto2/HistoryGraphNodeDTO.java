// Stand-in for the source-control API library: data-transfer object HistoryGraphNodeDTO.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;

public interface HistoryGraphNodeDTO {
    UUID getId();
    void setId(UUID value);
    String getHashIdentifier();
    void setHashIdentifier(String value);
    String getAncestorHash();
    void setAncestorHash(String value);
    UUID getChangeSetId();
    void setChangeSetId(UUID value);
    UUID getChangeSetStateId();
    void setChangeSetStateId(UUID value);
    long getRank();
    void setRank(long value);
}
