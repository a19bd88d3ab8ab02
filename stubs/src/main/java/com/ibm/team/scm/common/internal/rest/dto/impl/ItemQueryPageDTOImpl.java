// Stand-in for the source-control API library: the plain implementation of ItemQueryPageDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.ItemQueryPageDTO;
import java.util.ArrayList;
import java.util.List;

public class ItemQueryPageDTOImpl implements ItemQueryPageDTO {

    private int startPosition;
    private boolean hasMore;
    private final List<String> resultItemIds = new ArrayList<String>();

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<String> getResultItemIds() {
        return resultItemIds;
    }
}
