// Stand-in for the source-control API library: the plain implementation of AncestorReport; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import java.util.ArrayList;
import java.util.List;

public class AncestorReportImpl implements AncestorReport {
    private final List pairs = new ArrayList();

    @Override
    public List getPairs() {
        return pairs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<INameItemPair> getNameItemPairs() {
        return pairs;
    }
}
