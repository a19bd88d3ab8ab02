// Stand-in for the source-control API library: data-transfer object IRepositoryDescriptor.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.impl.RepositoryDescriptorImpl;

public interface IRepositoryDescriptor {
    String getRepositoryURI();
    UUID getRepositoryId();
    Factory FACTORY = new Factory();


    /** Creates the descriptors of other repositories. */
    final class Factory {
        public IRepositoryDescriptor create(String repositoryURI, UUID repositoryId) {
            return new RepositoryDescriptorImpl(repositoryURI, repositoryId);
        }
    }
}
