// Stand-in for the source-control API library: the plain implementation of EraDescriptor; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import java.util.ArrayList;
import java.util.List;

public class EraDescriptorImpl implements EraDescriptor {
    private final List recentEntries = new ArrayList();
    private ChangeHistoryHandle previousEra;

    @Override
    public List getRecentEntries() {
        return recentEntries;
    }

    @Override
    public void setPreviousEra(ChangeHistoryHandle value) {
        this.previousEra = value;
    }
}
