// Stand-in for the source-control API library: the plain implementation of PagedFetchDescriptor;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.PagedFetchDescriptor;

public class PagedFetchDescriptorImpl implements PagedFetchDescriptor {
    private int maxToFetch;
    private int pageToFetch;
    private int pageOffset;

    @Override
    public int getMaxToFetch() {
        return maxToFetch;
    }

    @Override
    public void setMaxToFetch(int value) {
        this.maxToFetch = value;
    }

    @Override
    public int getPageToFetch() {
        return pageToFetch;
    }

    @Override
    public void setPageToFetch(int value) {
        this.pageToFetch = value;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void setPageOffset(int value) {
        this.pageOffset = value;
    }
}
