// Stand-in for the source-control API library: data-transfer object ComponentizedFetchParameter.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface ComponentizedFetchParameter {
    List getHandles();
}
