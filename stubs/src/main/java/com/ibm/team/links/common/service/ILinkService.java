// Stand-in for the host platform: the link service: saves auditable links and finds them.
package com.ibm.team.links.common.service;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkService {

    /**
     * The saved links whose type is one of {@code linkTypeIds}, whose source matches one of
     * {@code sourceRefs} and whose target matches one of {@code targetRefs}; a null array does not
     * restrict. The flags and the sixth argument are not used by this stand-in (callers pass
     * false and null).
     */
    ILink[] findAuditableLinks(String[] linkTypeIds, boolean flag1, IReference[] sourceRefs, IReference[] targetRefs,
            boolean flag2, Object unused, IProgressMonitor monitor, boolean flag3) throws TeamRepositoryException;

    /** Saves the link (made by ILinkFactory) and returns the saved state. */
    ILink saveAuditableLink(ILink link) throws TeamRepositoryException;

    /** Saves the link within the caller's transaction. */
    void saveAuditableLinkInTxn(ILink link) throws TeamRepositoryException;

    /** Deletes the links within the caller's transaction. */
    void deleteAuditableLinks(ILinkHandle[] links) throws TeamRepositoryException;

    /** The library of the given type that works within the caller's transaction. */
    Object getServiceLibrary(Class<?> libraryType);
}
