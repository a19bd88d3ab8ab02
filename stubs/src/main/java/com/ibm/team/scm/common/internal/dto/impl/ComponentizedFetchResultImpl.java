// Stand-in for the source-control API library: the plain implementation of
// ComponentizedFetchResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import java.util.ArrayList;
import java.util.List;

public class ComponentizedFetchResultImpl implements ComponentizedFetchResult {
    private final List<UUID> itemIds = new ArrayList<>();
    private final List states = new ArrayList();

    @Override
    public List<UUID> getItemIds() {
        return itemIds;
    }

    @Override
    public List getStates() {
        return states;
    }
}
