package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;

/**
 * Interface to be implemented by all content providers.
 * 
 */
public interface IContentProvider 
{
    /** 
     * Get the content for an item.
     * @throws TeamRepositoryException 
     */
    public IVersionedContent getContent(IVersionable versionable) throws TeamRepositoryException;
    
    /**
     * Create a file resource and set its content.
     * @throws TeamRepositoryException 
     */
    public IVersionable createFile(String name, IFolderHandle parentHandle, String encoding, String contentType, byte[] content) 
        throws TeamRepositoryException;
    
    /**
     * Update the content for an item
     * @throws TeamRepositoryException 
     */
    public IVersionable updateContent(IVersionable versionable, String encoding, byte[] content) 
        throws TeamRepositoryException; 
    
    /**
     * Create a versionable handle
     */
    public IVersionableHandle createHandle(UUID itemId, UUID stateId);
}
