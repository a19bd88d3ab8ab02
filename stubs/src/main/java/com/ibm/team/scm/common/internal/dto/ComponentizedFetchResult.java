// Stand-in for the source-control API library: data-transfer object ComponentizedFetchResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import java.util.List;

public interface ComponentizedFetchResult {
    List<UUID> getItemIds();
    List getStates();
}
