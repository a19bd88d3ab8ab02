// Stand-in for the source-control API library: data-transfer object
// ICurrentPatchOperationDescriptor.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.impl.CurrentPatchOperationDescriptorImpl;

public interface ICurrentPatchOperationDescriptor {
    UUID getChangeId();
    UUID getChangeDetailId();
    int getKind();
    int getFlags();
    boolean isForce();
    Factory FACTORY = new Factory();


    /** Creates the operations on a current patch; kind 1 resolves a change automatically. */
    final class Factory {
        public ICurrentPatchOperationDescriptor autoResolve(UUID changeId, boolean force) {
            return new CurrentPatchOperationDescriptorImpl(changeId, null, 1, 0, force);
        }

        public ICurrentPatchOperationDescriptor autoResolve(UUID changeId, UUID changeDetailId, boolean force) {
            return new CurrentPatchOperationDescriptorImpl(changeId, changeDetailId, 1, 0, force);
        }
    }
}
