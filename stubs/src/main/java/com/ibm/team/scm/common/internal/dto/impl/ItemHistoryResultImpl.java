// Stand-in for the source-control API library: the plain implementation of ItemHistoryResult;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import java.util.ArrayList;
import java.util.List;

public class ItemHistoryResultImpl implements ItemHistoryResult {
    private final List changeSets = new ArrayList();
    private ChangeHistoryHandle crossComponentLink;

    @Override
    public List getChangeSets() {
        return changeSets;
    }

    @Override
    public void setCrossComponentLink(ChangeHistoryHandle value) {
        this.crossComponentLink = value;
    }
}
