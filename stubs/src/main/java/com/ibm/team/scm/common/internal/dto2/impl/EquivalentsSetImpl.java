// Stand-in for the source-control API library: the plain implementation of EquivalentsSet; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto2.EquivalentsSet;
import java.util.ArrayList;
import java.util.List;

public class EquivalentsSetImpl implements EquivalentsSet {
    private final List<UUID> ids = new ArrayList<>();

    @Override
    public List<UUID> getIds() {
        return ids;
    }
}
