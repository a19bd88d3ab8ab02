/*
 * Decorates another versioned-content service so that stored content properties carry a component
 * id. storeContent prefixes the caller's property bytes with the id, written by
 * DataOutputStream.writeUTF, and then delegates. Every other method, including
 * storeContentNoProperties, forwards its arguments unchanged, so reads, lengths, statuses and
 * deletes behave exactly as in the wrapped service. The id is fixed at construction.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An IServerSideVersionedContentService implementation that wraps a shared
 * instance, but stores the component for each content hash.
 */
public class ComponentSpecificVersionedContentService implements
    IServerSideVersionedContentService
{
    /**
     * Written ahead of every property blob stored through storeContent. writeUTF stores a two-byte
     * length first, so a reader can split the id from the caller's properties.
     */
    final String componentId;
    final IServerSideVersionedContentService wrappedService;
    
    /**
     * 
     * @param componentId
     * @param wrapped an IServerSideVersionedContentService - presumably a shared service
     */
    public ComponentSpecificVersionedContentService(String componentId, IServerSideVersionedContentService wrapped) {
        this.componentId = componentId;
        this.wrappedService = wrapped;
    }

    /**
     * Wraps the content property parameter with the component id.
     */
    public void storeContent(ContentHash hash, long length,
        ContentHash hashOfPredBlob, InputStream in, byte[] contentPropertiesArg)
                throws TeamRepositoryException {
        // The delegated properties hold a 2-byte length, then the id's modified UTF-8 bytes, then
        // contentPropertiesArg as given. For example, id "abc" with 5 property bytes gives 2 + 3 +
        // 5 = 10 bytes.
        UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
        try {
            DataOutputStream dOut = new DataOutputStream(bOut);
            dOut.writeUTF(componentId);
            // The DataOutputStream is flushed before the raw properties are written straight to
            // bOut, so the id bytes always come first.
            dOut.flush();
            bOut.write(contentPropertiesArg);
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException, an IOException, when the encoded id exceeds
            // 65535 bytes. That surfaces here as an InternalRepositoryException, and nothing is
            // stored.
            throw new InternalRepositoryException(e);
        }
        // The caller's hash, length, predecessor hash and stream pass through untouched; only the
        // properties argument is replaced.
        wrappedService.storeContent(hash, length, hashOfPredBlob, in, bOut.toByteArray());

    }
    
    public void storeContentNoProperties(ContentHash hash, long length,
            ContentHash hashOfPredBlob, InputStream in)
            throws TeamRepositoryException {
        // With no properties there is nothing to tag, so content stored this way records no
        // component id.
        wrappedService.storeContentNoProperties(hash, length, hashOfPredBlob, in);
        
    }
    
    // All of the get methods are simple pass throughs.
    public void fetchContentWithProviderTrusted(IVersionableHandle versionable,
        ContentHash hash,
        IVersionedContentOutputStreamProvider incomingPredecessorOutputStreamProvider)
                throws TeamRepositoryException {
        wrappedService.fetchContentWithProviderTrusted(versionable, hash, incomingPredecessorOutputStreamProvider);
    }

    public void fetchContentWithReceiverTrusted(IVersionableHandle versionable,
        ContentHash hash, IVersionedContentReceiver providedReceiver)
                throws TeamRepositoryException {
        wrappedService.fetchContentWithReceiverTrusted(versionable, hash, providedReceiver);
    }

    
    public void fetchContentTrusted(IVersionableHandle versionable,
        ContentHash hash, OutputStream out) throws TeamRepositoryException {
        wrappedService.fetchContentTrusted(versionable, hash, out);
    }

    public void fetchContentWithProvider(IVersionableHandle versionable,
        ContentHash hash,
        IVersionedContentOutputStreamProvider incomingPredecessorOutputStreamProvider)
                throws TeamRepositoryException {
        wrappedService.fetchContentWithProvider(versionable, hash, incomingPredecessorOutputStreamProvider);
    }

    public void fetchContentWithReceiver(IVersionableHandle versionable,
        ContentHash hash, IVersionedContentReceiver providedReceiver)
                throws TeamRepositoryException {
        wrappedService.fetchContentWithReceiver(versionable, hash, providedReceiver);
    }

    public void fetchContent(IVersionableHandle versionable, ContentHash hash,
            OutputStream out) throws TeamRepositoryException {
        wrappedService.fetchContent(versionable, hash, out);
    }

    public long getContentLength(IVersionableHandle versionable, ContentHash hash)
            throws TeamRepositoryException {
        return wrappedService.getContentLength(versionable, hash);
    }

    public long getContentLengthTrusted(ContentHash hash)
            throws TeamRepositoryException {
        return wrappedService.getContentLengthTrusted(hash);
    }

    public void deleteContent(ContentHash hash, boolean checkForClaimers)
            throws TeamRepositoryException {
        // Deletion goes straight to the wrapped service, so any claimer check is the wrapped
        // service's and does not depend on the component.
        wrappedService.deleteContent(hash, checkForClaimers);
    }

    public ContentStatusResponse[] getContentStatus(IVersionableHandle[] versionables,
        ContentHash[] hash) throws TeamRepositoryException {
        // Status queries are not narrowed to this component; they return whatever the wrapped
        // service reports.
        return wrappedService.getContentStatus(versionables, hash);    }

    public ContentStatusResponse[] getContentStatusTrusted(ContentHash[] hash)
            throws TeamRepositoryException {
        return wrappedService.getContentStatusTrusted(hash);    }

}
