// Stand-in for the source-control API library: the plain implementation of LiveEraWrapper; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;

public class LiveEraWrapperImpl implements LiveEraWrapper {
    private ComponentEntry entry;
    private ChangeHistory era;

    @Override
    public ComponentEntry getEntry() {
        return entry;
    }

    @Override
    public void setEntry(ComponentEntry value) {
        this.entry = value;
    }

    @Override
    public ChangeHistory getEra() {
        return era;
    }

    @Override
    public void setEra(ChangeHistory value) {
        this.era = value;
    }

    @Override
    public void unsetEntry() {
        this.entry = null;
    }

    @Override
    public void unsetEra() {
        this.era = null;
    }
}
