// Stand-in for the source-control API library: data-transfer object EquivalentsSet.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import java.util.List;

public interface EquivalentsSet {
    List<UUID> getIds();
}
