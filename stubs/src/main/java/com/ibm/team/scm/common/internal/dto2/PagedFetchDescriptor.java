// Stand-in for the source-control API library: data-transfer object PagedFetchDescriptor.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;

public interface PagedFetchDescriptor extends IPagedFetchDescriptor {
    int getMaxToFetch();
    void setMaxToFetch(int value);
    int getPageToFetch();
    void setPageToFetch(int value);
    int getPageOffset();
    void setPageOffset(int value);
}
