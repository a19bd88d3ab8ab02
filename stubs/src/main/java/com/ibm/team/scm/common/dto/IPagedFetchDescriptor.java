// Stand-in for the source-control API library: data-transfer object IPagedFetchDescriptor.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.internal.dto2.PagedFetchDescriptor;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;

public interface IPagedFetchDescriptor {
    Factory FACTORY = new Factory();

    /** Creates the descriptors of paged fetches. */
    final class Factory {
        public IPagedFetchDescriptor maxEntries(int maxEntries) {
            PagedFetchDescriptor descriptor = ScmDto2Factory.eINSTANCE.createPagedFetchDescriptor();
            descriptor.setMaxToFetch(maxEntries);
            return descriptor;
        }
    }
}
