package com.ibm.team.scm.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service for storing, fetching, deleting and obtaining the status of versioned Content.
 * 
 * <p>
 * Versioned content is an integral component of an {@link IVersionable}, in Java this is modeled by the 
 * {@link com.ibm.team.scm.common.IContent} interface.
 * </p>
 */
public interface IServerSideVersionedContentService {

	/**
	 * Interface that used to specify the location to which a {@link IServerSideVersionedContentService} should
	 * store an item's content.
	 * 
	 * @see IServerSideVersionedContentService#fetchContentWithProvider(IVersionableHandle, ContentHash, IVersionedContentOutputStreamProvider)
	 */
	public interface IVersionedContentOutputStreamProvider {
		/**
		 * Returns an output stream to which the content will be written. The service guarantees that the {@link OutputStream#close()}
		 * method will be called.
		 * 
		 * <p>
		 * This method may only be called once per {@link IVersionedContentOutputStreamProvider}.
		 * </p>
		 * 
		 * @param contentLength the expected length of the content to be written to the {@link OutputStream} or
		 * <code>-1</code>
		 */
		public OutputStream getOutputStreamForContent(long contentLength) throws TeamRepositoryException;
	}
	
	/**
	 * Interface that used by {@link IServerSideVersionedContentService} in order to pass it the content of an 
	 * item.
	 * 
	 * @see IServerSideVersionedContentService#fetchContentWithReceiver(IVersionableHandle, ContentHash, IVersionedContentReceiver)
	 */
	public interface IVersionedContentReceiver {
		/**
		 * Receives the content. The depot service guarantees that the {@link InputStream#close()}
		 * method will be called.
		 * 
		 * <p>
		 * This method may only be called once per {@link IVersionedContentReceiver}.
		 * </p>
		 * 
		 * @param contentLength the expected length of the content provided by the {@link InputStream} or
		 * <code>-1</code>
		 * @param input the content input stream
		 */
		public void receiveContent(long contentLength, InputStream input) throws TeamRepositoryException;	
	}
	
    /**
     * The maximum number of content statuses that will be returned in a single request.
     */
    public final static int MAX_CONTENT_STATUSES_PER_REQUEST = 2048;
    
	/**
	 * Reads content for the specified item from the input stream and stores it, updating the size and checksum of the
	 * item content. Implementations of this method will also queue up events to add the specified properties and
	 * relatedness to any newly created content keys.
	 * <p>
	 * Implementors of this method should store in the depot all of the content correspondingly described by
	 * {@link IContent} using the provided content properties.
	 * </p>
	 * 
	 * @param contentKey
	 *            the content key for the content to store
	 * @param contentLength
	 *            the expected length of the content, or <code>-1</code> if the content length is not known
	 * @param predecessorHintHash
	 *            the key of stored content that is a predecessor of this content, or <code>null</code> if none is known
	 * @param contentStream
	 *            the input stream that contains the actual content to store, or <code>null</code> if there is no
	 *            content to store
	 * @param serializedContentProperties
	 *            a byte array in which the content properties have previously been serialized using BER. This byte
	 *            array may be null.
	 * 
	 * @throws ItemNotFoundException
	 *             if the item does not exist
	 * @throws UnsupportedContentSizeException
	 *             if the content size is unsupported or if no argument was passed
	 * @throws ContentUnavailableException
	 *             if the content cannot be retrieved by the repository server
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 * @see IContent#UNKNOWN_CONTENT_LENGTH
	 */
	public void storeContent( ContentHash contentKey, long contentLength, ContentHash predecessorHintHash, InputStream contentStream, byte[] serializedContentProperties ) throws TeamRepositoryException;

	/**
	 * Reads content for the specified item from the input stream and stores it, updating the size and checksum of the
	 * item content. Implementations of this method will also queue up events to add the specified properties and
	 * relatedness to any newly created content keys.
	 * <p>
	 * Implementors of this method should store in the depot all of the content correspondingly described by
	 * {@link IContent} using the provided content properties.
	 * </p>
	 * <p>
	 * Implementations of this method should set the properties on the content key to null.
	 * </p>
	 * 
	 * @param contentKey
	 *            the content key for the content to store
	 * @param contentLength
	 *            the expected length of the content, or <code>-1</code> if the content length is not known
	 * @param predecessorHintHash
	 *            the key of stored content that is a predecessor of this content, or <code>null</code> if none is known
	 * @param contentStream
	 *            the input stream that contains the actual content to store, or <code>null</code> if there is no
	 *            content to store
	 * 
	 * @throws ItemNotFoundException
	 *             if the item does not exist
	 * @throws UnsupportedContentSizeException
	 *             if the content size is unsupported or if no argument was passed
	 * @throws ContentUnavailableException
	 *             if the content cannot be retrieved by the repository server
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 * @see IContent#UNKNOWN_CONTENT_LENGTH
	 */
	public void storeContentNoProperties( ContentHash contentKey, long contentLength, ContentHash predecessorHintHash, InputStream contentStream ) throws TeamRepositoryException;

	/**
	 * Returns the length of the content with the identified key based on its catalogued size. If no {@link ICatalogedContent}
	 * entry exists for the specified contentKey, -1 is returned.
	 * <p>
	 * N.B. This method is trusted, i.e. it can be called without write permission on the resource.
	 * </p>
	 * @param contentKey
	 * 		  the content key
	 * @return
	 * 		  the length of the content
	 * @throws TeamRepositoryException
	 */
	public long getContentLengthTrusted(ContentHash contentKey) throws TeamRepositoryException;
	
	/**
	 * Looks up the length of the value for the item content in the persistent store. If no {@link ICatalogedContent} 
	 * entry exists, -1 is returned. 
	 * @param versionableToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * @param contentKey
	 * 		  the content key, or <code>null</code> if fetching the length of versionable's content 
	 * @return
	 * 		  the length of the content
	 * @throws ItemNotFoundException if the item does not exist
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public long getContentLength(IVersionableHandle versionableToPermit, ContentHash contentKey) throws TeamRepositoryException;

	/**
	 * Outputs the value of the item content stored in the server to the output stream provided.
	 * <p>
	 * N.B. This method is trusted, i.e. it can be called without write permission on the resource.
	 * </p>
	 * @param versionableToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * @param contentKey
	 * 		  the content key
	 * @param outputStream
	 * 		  the content target stream
	 * @throws ItemNotFoundException if the item does not exist
	 * @throws ContentNotModifiedException if the expected content is not the same as stored one
	 * @throws ContentNotAvailableException if the content cannot be located
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public void fetchContentTrusted(IVersionableHandle versionableToPermit, ContentHash contentKey, OutputStream outputStream) throws TeamRepositoryException;	

	/**
	 * Outputs the value of the item content stored in the server to the output stream provided.
	 * @param versionableToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * @param contentKey
	 * 		  the content key
	 * @param outputStream
	 * 		  the content target stream
	 * @throws ItemNotFoundException if the item does not exist
	 * @throws ContentNotModifiedException if the expected content is not the same as stored one
	 * @throws ContentNotAvailableException if the content cannot be located
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public void fetchContent(IVersionableHandle versionableToPermit, ContentHash contentKey, OutputStream outputStream) throws TeamRepositoryException;

	/**
	 * Outputs the value of the item content stored in the server to the {@link OutputStream} provided by the {@link IVersionedContentOutputStreamProvider}.
	 * <p>
	 * N.B. This method is trusted, i.e. it can be called without write permission on the resource.
	 * </p>
	 * @param versionableToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * @param contentKey
	 * 		  the content key
	 * @param outputStreamProvider
	 * 		  the {@link IVersionedContentOutputStreamProvider} responsible for returning the stream to which content will be written
	 * @throws ItemNotFoundException if the item does not exist
	 * @throws ContentNotModifiedException if the expected content is not the same as stored one
	 * @throws ContentNotAvailableException if the content cannot be located
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public void fetchContentWithProviderTrusted(IVersionableHandle versionableToPermit, ContentHash contentKey, IVersionedContentOutputStreamProvider outputStreamProvider) throws TeamRepositoryException;	

	/**
	 * Outputs the value of the item content stored in the server to the {@link OutputStream} provided by the {@link IVersionedContentOutputStreamProvider}.
	 * @param versionableToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * @param contentKey
	 * 		  the content key
	 * @param outputStreamProvider
	 * 		  the {@link IVersionedContentOutputStreamProvider} responsible for returning the stream to which content will be written
	 * @throws ItemNotFoundException if the item does not exist
	 * @throws ContentNotModifiedException if the expected content is not the same as stored one
	 * @throws ContentNotAvailableException if the content cannot be located
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public void fetchContentWithProvider(IVersionableHandle versionableToPermit, ContentHash contentKey, IVersionedContentOutputStreamProvider outputStreamProvider) throws TeamRepositoryException;	

	/**
	 * Obtains an input stream to the content from the server and passes it to the provided {@link IVersionedContentReceiver}. The
	 * {@link IVersionedContentReceiver} will extract any information from the {@link InputStream} and then return. 
	 * <p>
	 * N.B. This method is trusted, i.e. it can be called without necessarily having write permission on the resource.
	 * </p>
	 * <p>
	 * The {@link InputStream} will be closed.
	 * </p>
	 * @param versionableToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * @param contentKey
	 * 		  the content key
	 * @param receiver
	 * 		  the {@link IVersionedContentReceiver} responsible for receiving the {@link InputStream}
	 * @throws ItemNotFoundException if the item does not exist
	 * @throws ContentNotModifiedException if the expected content is not the same as stored one
	 * @throws ContentNotAvailableException if the content cannot be located
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public void fetchContentWithReceiverTrusted(IVersionableHandle versionableToPermit, ContentHash contentKey, IVersionedContentReceiver receiver) throws TeamRepositoryException;	

	/**
	 * Obtains an input stream to the content from the server and passes it to the provided {@link IVersionedContentReceiver}. The
	 * {@link IVersionedContentReceiver} will extract any information from the {@link InputStream} and then return. 
	 * <p>
	 * N.B. This method is untrusted, i.e. it can be called only after having established write permission on the resource.
	 * </p>
	 * <p>
	 * Callers should always close the {@link InputStream}
	 * </p>
	 * @param versionableToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * @param contentKey
	 * 		  the content key
	 * @param receiver
	 * 		  the {@link IVersionedContentReceiver} responsible for receiving the {@link InputStream}
	 * @throws ItemNotFoundException if the item does not exist
	 * @throws ContentNotModifiedException if the expected content is not the same as stored one
	 * @throws ContentNotAvailableException if the content cannot be located
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public void fetchContentWithReceiver(IVersionableHandle versionableToPermit, ContentHash contentKey, IVersionedContentReceiver receiver) throws TeamRepositoryException;	

	/**
	 * Deletes the value of an item content from the server. Nothing happens if the specified itemKey and contentKey are
	 * not configured on the server.
	 * <p>
	 * Implementors of this method should remove all content as per the definition provided in {@link IContent}, using the
	 * provided content properties.
	 * </p>
	 * 
	 * @param contentKey
	 *            the contentKey referring to the item content to be removed
	 * @param force
	 *            whether to ignore already-deleted IVersionable
	 * @throws ItemNotFoundException
	 *             if the specified item does not exist
	 * @throws TeamRepositoryException
	 * @see IVersionableHandle
	 */
	public void deleteContent( ContentHash contentKey, boolean force ) throws TeamRepositoryException;	
		
	/**
	 * Checks the status of a list of versioned {@link ContentHash} keys, unordered but corresponding
	 * in order to the input list.
	 * <p>
	 * N.B. This method is trusted, i.e. it can be called without write permission on the resource.
	 * </p>
	 * @param contentKey
	 *            The keys to be checked
	 * 
	 * @return 	
	 * 			  An array of statuses as per the contentKeys provided
	 * @throws TeamRepositoryException
	 */
	public ContentStatusResponse[] getContentStatusTrusted(ContentHash[] contentKey)
		throws TeamRepositoryException;

	/**
	 * Checks the status of a list of versioned {@link ContentHash} keys, unordered but corresponding
	 * in order to the input list.
	 * @param contentKey
	 *            The keys to be checked
	 * @param versionablesToPermit
	 * 		  the versionable on whose behalf the request is being issued
	 * 
	 * @return 	
	 * 			  An array of statuses as per the contentKeys provided
	 * @throws TeamRepositoryException
	 */
	public ContentStatusResponse[] getContentStatus(IVersionableHandle[] versionablesToPermit, ContentHash[] contentKey)
		throws TeamRepositoryException;
	
}
