// Stand-in for the source-control API library: names another repository by its URI and id; holds
// the values given to it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;

public class RepositoryDescriptorImpl implements IRepositoryDescriptor {
    private String repositoryURI;
    private UUID repositoryId;

    public RepositoryDescriptorImpl(String repositoryURI, UUID repositoryId) {
        this.repositoryURI = repositoryURI;
        this.repositoryId = repositoryId;
    }

    public String getRepositoryURI() {
        return repositoryURI;
    }

    public UUID getRepositoryId() {
        return repositoryId;
    }
}
