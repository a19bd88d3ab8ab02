// Stand-in for the source-control API library: one page of item ids found by a REST search.
package com.ibm.team.scm.common.internal.rest.dto;

import java.util.List;

public interface ItemQueryPageDTO {

    int getStartPosition();

    void setStartPosition(int startPosition);

    boolean isHasMore();

    void setHasMore(boolean hasMore);

    List<String> getResultItemIds();
}
