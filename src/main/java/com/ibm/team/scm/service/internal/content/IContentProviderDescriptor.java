package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Provides access to a content provider.
 * 
 */
public interface IContentProviderDescriptor 
{
    /**
     * Returns the provider this descriptor gives access to.
     */
    public IContentProvider getContentProvider() throws TeamRepositoryException;
}
