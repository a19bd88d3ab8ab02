/*
 * Moves SCM data between two repositories over HTTP as TAR streams. On the sending side,
 * describeReplication turns a workspace operation into a ReplicationSkeleton that lists the items
 * it needs, after read and process-permission checks. replicate then writes each listed item, its
 * contents, history graph nodes and version identifiers as TAR entries, and appends a further
 * skeleton when history remains to be sent. On the receiving side, negotiateReplication checks
 * that distributed SCM is enabled and licensed and posts the describe request. It then loops,
 * posting each returned skeleton and committing the gzipped TAR it gets back in a fresh
 * transaction, until no skeleton comes back. The entry-name prefixes built by the construct
 * methods are the ones the is* predicates test, and AdditionalMetadata carries deferred items from
 * one round into the next skeleton.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.internal.repository.rcp.streams.NonClosingOutputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.utils.UnsynchronizedBufferedInputStream;
import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.InvalidAuthenticationTokenException;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.UnsupportedServiceVersionException;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.DescribeReplicationParameter;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ReplicateSkeletonParameter;
import com.ibm.team.scm.common.internal.dto.ReplicationSkeleton;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.IInternalScmItemService;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmProgressMonitor;
import com.ibm.team.scm.service.internal.ScmReplicationServlet;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.utils.ServerLinkProvider;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.osgi.util.NLS;

public class ReplicationUtil {
	
	/**
	 * Upper bound on how many history graph node hashes one replicate round defers into the next
	 * skeleton; it is also the batch hint handed to the node iterators while those hashes are
	 * collected.
	 */
	public static final int GRAPH_NODE_CHUNK_SIZE = 2048;
	public static final int HISTORIC_ENTRY_CHUNK_SIZE = 512;
	
	/**
	 * Entry name of the follow-up skeleton; replicate writes this entry only when
	 * buildNextSkeleton returns a skeleton, that is when something was deferred.
	 */
	protected static final String ADDITIONAL_SKELETON_METATAG = "jazz.additionalSkeleton"; //$NON-NLS-1$
	/**
	 * Entry name under which replicate marshals an exception into the stream instead of failing
	 * the HTTP response, so the remote side receives the error inside a well-formed archive.
	 */
	protected static final String EXCEPTION = "jazz.exception"; //$NON-NLS-1$
	protected static final String ARCHIVE_FILE_SEPARATOR = "/"; //$NON-NLS-1$
	/**
	 * Each kind of entry lives under its own prefix so the is* predicates can classify an entry by
	 * name alone; "core/Content/" and "core/DeletedContent/" are not prefixes of each other, so
	 * both tests never match the same name.
	 */
	protected static final String CONTENTS_DIR_PATH = "core/Content/"; //$NON-NLS-1$
	protected static final String DELETED_CONTENTS_DIR_PATH = "core/DeletedContent/"; //$NON-NLS-1$
	protected static final String HGN_HASH_PATH = "core/HistoryGraphNodes/"; //$NON-NLS-1$
	protected static final String VERSION_ID_HASH_PATH = "core/VersionIds/"; //$NON-NLS-1$
	protected static final String XML_SUFFIX = ".xml"; //$NON-NLS-1$
	protected static final String CONTENT_FILE_EXTENSION = ".bin"; //$NON-NLS-1$
	
	/**
	 * Marks a failure of the TAR stream itself, as opposed to a failure in fetching or marshalling
	 * data; replicate handles it separately and does not try to write an exception entry into the
	 * stream that just failed.
	 */
	private static class TARWriteFailureException extends Exception {

		private static final long serialVersionUID = -6468487504628138020L;
		
		/**
		 * initCause keeps the underlying exception so replicate can later rethrow it under its own
		 * type through throwAcceptedException.
		 */
		public TARWriteFailureException( String message, Exception cause ) {
			super( message );
			initCause( cause );
		}
	}
	
	/**
	 * Every item, exported auditable and history graph node DTO is written under the
	 * ReplicationMarshaller.EXPORTED_AUDITABLE type; only the entry path differs between them.
	 */
	protected static void writeItemInTar(
			EObject eObject, String itemPath, OutputStream outputStream,
			ReplicationMarshallingContext marshallingContext)
	throws IOException, TeamRepositoryException, TARWriteFailureException {

		// marshalling type for items
		writeInTar( eObject, ReplicationMarshaller.EXPORTED_AUDITABLE, itemPath, outputStream, marshallingContext );
	}

	/**
	 * Marshals the whole object into memory before the entry is opened, because a TAR header must
	 * state the entry size ahead of the data; a marshalling failure therefore leaves no
	 * half-written entry in the stream.
	 */
	public static void writeInTar( 
			Object eObject,
			int type,
			String itemPath, 
			OutputStream outputStream,
			ReplicationMarshallingContext marshallingContext)
	throws TeamRepositoryException, IOException, TARWriteFailureException {

		// Marshalling failures surface as TeamRepositoryException or IOException, not as
		// TARWriteFailureException, so replicate reports them through an EXCEPTION entry.
		byte data[] = ReplicationMarshaller.getMarshaller().marshalObjectToBytes(type, eObject, marshallingContext);
		
		writeDataToTar( outputStream, itemPath, data );
	}

	protected static void writeDataToTar( 
			OutputStream outputStream, 
			String itemPath, 
			byte[] dataBytes ) 
	throws IOException, TARWriteFailureException {

		int	dataSize = dataBytes.length;

		// Callers must pass a TarOutputStream; any other stream fails with a ClassCastException
		// here, outside the try block, before any byte is written.
		TarOutputStream tarOutputStream = (TarOutputStream) outputStream;
		
		// Any failure while opening, filling or closing the entry is wrapped together with the
		// entry path, so the caller can tell stream failures apart from failures in producing the
		// data.
		try {
			createArchiveEntry( tarOutputStream, dataSize, itemPath );
			tarOutputStream.write( dataBytes, 0, dataSize );
			tarOutputStream.closeEntry();
		} catch( Exception e ) {
			throw new TARWriteFailureException( 
				NLS.bind( "A failure occured writing entry {0} to the replication TAR stream", itemPath ), e ); //$NON-NLS-1$
		}
	}

	/**
	 * Opens a TAR entry with the given name and exact size, mode 0644 and type flag 0x30, the tar
	 * format's marker for a regular file, with the other numeric and name fields zero or empty;
	 * the caller must then write exactly entrySize bytes and call closeEntry.
	 */
	protected static TarEntry createArchiveEntry( 
			TarOutputStream tarOutputStream, 
			long entrySize, 
			String entryName) 
	throws IOException{
		
		// Create a tarEntry object
		TarEntry tarEntry = new TarEntry(
				entryName,
				0644,
				0,
				0,
				entrySize,
				0,
				(byte) 0x30,
				"",  //$NON-NLS-1$
				"",  //$NON-NLS-1$
				"",  //$NON-NLS-1$
				0,
				0,
				0,
				0);
		
		// Start of archive entry
		tarOutputStream.putNextEntry(tarEntry);
		
		return tarEntry;
	}

	/**
	 * Locates all the repository contents contained in the current item and
	 * adds them to {@code contents}.
	 * @param currentChild
	 * @param contents
	 * @throws TeamRepositoryException
	 */
	public static void getRepoContents( EObject currentChild, List<Content> contents  )
	throws TeamRepositoryException {
	
		// A null root, or a null single-valued child reached by the recursion, ends this branch of
		// the walk.
		if (currentChild == null) {
			return;
		}
		
		// Looks at every reference including inherited ones, but follows only persistent
		// containment references that are set, so cross references to other items are never
		// followed and the walk stays inside the item's own containment tree.
		List<EReference> features = currentChild.eClass().getEAllReferences();
		List<?> values = null;
		for (int i = 0; i < features.size(); i++) {
			EReference reference = features.get(i);
			
			// if the current one is persistent and a containment and is set
			if(!ItemUtil.isPersistent(currentChild.eClass(), reference) ||
				!reference.isContainment() || !currentChild.eIsSet(reference)) {
				continue;
			}
			
			Object value = currentChild.eGet(reference);
			// Many-valued references yield a list; null elements in it are skipped.
			if (reference.isMany()) {
				values = (List<?>) value;
				for (int j = 0; j < values.size(); j++) {
					Object child = values.get(j);
					// if not null
					if (child == null) {
						continue;
					}
					
					// recursively build up contents list
					if (child instanceof Content){
						// A Content is collected without descending into it; any other child is
						// searched recursively, so contents are gathered in depth-first order.
						contents.add( (Content) child );
					} else {
						getRepoContents( (EObject) child, contents );
					}
				}
			} else {
				if (value instanceof Content){
					contents.add( (Content) value );
				} else {
					getRepoContents( (EObject) value, contents );
				}
			}
		}
	}

	/**
	 * Same containment walk as getRepoContents, but collects VersionedContent entries, the SCM
	 * file contents, instead of repository Content.
	 */
	public static void getScmContents( EObject currentChild, List<VersionedContent> contents  )
	throws TeamRepositoryException	{

		// A null root or null child ends that branch without adding anything.
		if (currentChild == null) {
			return;
		}
		
		List<EReference> features = currentChild.eClass().getEAllReferences();
		List<?> values = null;
		for (int i = 0; i < features.size(); i++) {
			EReference reference = features.get(i);
			
			// if the current one is persistent and a containment and is set
			if( !ItemUtil.isPersistent(currentChild.eClass(), reference) ||
				!reference.isContainment() || !currentChild.eIsSet(reference)) {
				continue;
			}
			
			Object value = currentChild.eGet(reference);
			if (reference.isMany()) {
				values = (List<?>) value;
				for (int j = 0; j < values.size(); j++) {
					Object child = values.get(j);
					// if not null
					if (child == null) {
						continue;
					}
					
					// recursively build up contents list
					if (child instanceof VersionedContent){
						contents.add( (VersionedContent) child );
					} else {
						getScmContents( (EObject) child, contents );
					}
				}
			} else {
				if (value instanceof VersionedContent){
					contents.add( (VersionedContent) value );
				} else {
					getScmContents( (EObject) value, contents );
				}
			}
		}
	}

	/**
	 * Locates all the references to files within {@code object} and add
	 * them to the given {@code archiveOutputStream}.
	 * @param repoContentService 
	 * @param contentService 
	 * @param object
	 * @param archiveOutputStream
	 * @param additional 
	 * @throws TeamRepositoryException
	 * @throws IOException 
	 */
	protected static void addContentsInItemToArchive(
			IContentService repoContentService,
			IServerSideVersionedContentService contentService,
			EObject object, 
			OutputStream archiveOutputStream, AdditionalMetadata additional)
	throws TeamRepositoryException, IOException {
	
		if( object == null ) {
			return;
		}
	
		// Standard Repo Content
		List<Content> contents = new ArrayList<Content>();
		// Repository contents are archived for every item; SCM versioned contents are added
		// afterwards only when the item is a versionable.
		getRepoContents( object, contents );
		
		retrieveRepoContents( repoContentService, contents, (TarOutputStream)archiveOutputStream );
		contents = null;
		
		if( object instanceof IVersionableHandle ) {
			List<VersionedContent> scmContents = new ArrayList<VersionedContent>();
			getScmContents( object, scmContents );
			
			retrieveScmContents( (IVersionableHandle)object, contentService, scmContents, (TarOutputStream)archiveOutputStream, additional );
		}
	} 
	
	/**
	 * For each versioned content, asks the content service for its status and writes either the
	 * bytes under core/Content/{hash}.bin or, when the content was deleted, a short stub under
	 * core/DeletedContent/{hash}.bin that records who deleted it, when, and its size in place of
	 * the bytes.
	 */
	private static void retrieveScmContents(IVersionableHandle versionableHandle,
			IServerSideVersionedContentService contentService,
			List<VersionedContent> contents, TarOutputStream outputStream, final AdditionalMetadata additional)
			throws TeamRepositoryException, IOException {
		
		if( contents == null) {
			return;
		}
		
		// An empty list writes no entries.
		int size = contents.size();
		// for each content within this version, we look up the actual content
		for( int i = 0; i < size; i ++ ) {
			VersionedContent content = contents.get(i);
			// The status is queried one hash at a time, so n contents cost n status calls.
			ContentStatusResponse status = contentService.getContentStatusTrusted(new ContentHash[] { content.getHash() })[0];
			if(IVersionedContentService.ContentStatus.DELETED.equals(status.getContentStatus())) {
				// write a stub record with the following data-structure:
				// int + chars: the id of the contributor who deleted the content
				// long: when it was deleted
				// long: the size of the content
				String contributorId = status.getDeletedBy().getItemId().getUuidValue();
				UnsynchronizedByteArrayOutputStream tempStream = new UnsynchronizedByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(tempStream);
				
				// Stub layout: an int holding the id length, the id as UTF-16 chars at two bytes
				// each, then two longs; an id of n characters gives 4 + 2n + 16 bytes, e.g. 10
				// characters give 40 bytes.
				data.writeInt(contributorId.length());
				data.writeChars(contributorId);
				data.writeLong(status.getDeletedDate().getTime());
				data.writeLong(content.getSize());
				// The backing buffer can be longer than the data written, so only data.size()
				// bytes are used, both as the entry size and as the write length.
				byte[] buffer = tempStream.getBuffer();
				// The exact size is known before the header is written because the whole record is
				// first built in memory.
				createArchiveEntry( outputStream, data.size(), constructDeletedContentFileName(content.getHash().toString()));
				outputStream.write(buffer, 0, data.size());
				data.close();
			} else {
				// stream the content into the archive entry without closing the archive stream
				createArchiveEntry(outputStream, content.getSize(),constructContentFileName( content.getHash().toString() ));
				// NonClosingOutputStream stops the fetch from closing the shared TAR stream when
				// it finishes, so later entries can still be written to it.
				contentService.fetchContentTrusted(versionableHandle, content.getHash(), new NonClosingOutputStream(outputStream));
			}
			// Runs for both branches, once the stub or the content bytes are written.
			outputStream.closeEntry();
		}
	}

	/**
	 * Writes each repository Content as core/Content/{contentId}.bin, using its raw length as the
	 * entry size.
	 */
	private static void retrieveRepoContents( 
			IContentService contentService,
			List<Content> contents, 
			TarOutputStream outputStream) throws TeamRepositoryException,
			IOException {
		
		if( contents == null ) {
			return;
		}
		
		int size = contents.size();
		// The content service streams each entry's bytes through a NonClosingOutputStream, so the
		// archive stays open for the next entry.
		for( int i = 0; i < size; i ++ ){
			Content content = contents.get(i);
			createArchiveEntry(outputStream, content.getRawLength(),constructContentFileName( content.getContentId().getUuidValue()));
			
			// stream the content into the archive entry without closing the archive stream
			contentService.retrieveContent( content, new NonClosingOutputStream( outputStream ) );

			outputStream.closeEntry();
		}
	}
	
	/**
	 * Constructs the filename of the form 
	 * &quot;core/Content/&quot;{contentId}.bin
	 * @param contentId
	 * @return
	 */
	private static String constructContentFileName( String contentId ) {
		StringBuilder contentFileName = new StringBuilder(128);
		contentFileName.append( CONTENTS_DIR_PATH );
		contentFileName.append( contentId );
		contentFileName.append( CONTENT_FILE_EXTENSION );
		return contentFileName.toString();
	}
	

	/**
	 * Constructs the filename of the form 
	 * &quot;core/DeletedContent/&quot;{contentId}.bin
	 * @param contentId
	 * @return
	 */
	private static String constructDeletedContentFileName( String contentId ) {
		StringBuilder contentFileName = new StringBuilder(128);
		contentFileName.append( DELETED_CONTENTS_DIR_PATH );
		contentFileName.append( contentId );
		contentFileName.append( CONTENT_FILE_EXTENSION );
		return contentFileName.toString();
	}

	/**
	 * History graph node entries use the node hash as the name with no suffix; hash "ab12" gives
	 * "core/HistoryGraphNodes/ab12".
	 */
	private static String constructHGNPath(String hashId) {
		StringBuilder hgnFileName = new StringBuilder(128);
		hgnFileName.append( HGN_HASH_PATH );
		hgnFileName.append( hashId );
		return hgnFileName.toString();
	}

	/**
	 * Version identifier entries are named after the item's state id, so the handle must be
	 * non-null and carry a state id; either violation fails an Assert before any path is built.
	 */
	private static String constructVersionIdentifierPath( IItemHandle itemHandle ) {
		Assert.isNotNull(itemHandle);
		Assert.isLegal(itemHandle.hasStateId());
		StringBuilder hgnFileName = new StringBuilder(128);
		hgnFileName.append( VERSION_ID_HASH_PATH );
		hgnFileName.append( itemHandle.getStateId().getUuidValue() );
		return hgnFileName.toString();
	}

	/**
	 *  Converts an loaded HistoryGraphNode into a DTO
	 */
	static HistoryGraphNodeDTO createHistoryGraphNodeDTO(HistoryGraphNode hgn) {
		// The DTO also carries the hash identifier, which handleHistoryGraphNodes uses as the
		// entry name; createHistoryGraphNode does not pass the hash back to the node constructor.
		HistoryGraphNodeDTO node = ScmDto2Factory.eINSTANCE.createHistoryGraphNodeDTO();
		node.setAncestorHash(hgn.getAncestorHash());
		node.setHashIdentifier(hgn.getHashIdentifier());
		node.setChangeSetId(hgn.getChangeSetId());
		node.setChangeSetStateId(hgn.getChangeSetStateId());
		node.setRank(hgn.getRank());
		node.setId(hgn.getId());
		return node;
	}

	/**
	 * Converts an loaded {@link HistoryGraphNodeDTO} into a {@link HistoryGraphNode}
	 */
	public static HistoryGraphNode createHistoryGraphNode(HistoryGraphNodeDTO dto) {
		String ancestorHash = dto.getAncestorHash();
		UUID id = dto.getId();
		UUID changeSetId = dto.getChangeSetId();
		UUID changeSetStateId = dto.getChangeSetStateId();
		long rank = dto.getRank();
		// The constructor's InternalRepositoryException is rethrown as an unchecked
		// IllegalArgumentException, so callers need not declare it.
		try {
			return new HistoryGraphNode(id, changeSetId, changeSetStateId, ancestorHash, rank);
		} catch (InternalRepositoryException e) {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Holds items found while serving one request that belong in the next skeleton; each map is
	 * keyed by item id, so adding the same item twice keeps one entry, the handle put last.
	 */
	private static class AdditionalMetadata {
		public Map<UUID, IItemHandle> unmanagedItems = new HashMap<UUID, IItemHandle>();
		public Map<UUID, IItemHandle> simpleItems = new HashMap<UUID, IItemHandle>();
		public Map<UUID, IItemHandle> auditableItems = new HashMap<UUID, IItemHandle>();
		/**
		 * Active change sets met by handleAuditables; only buildNextSkeleton copies them, into the
		 * live data's active change sets rather than into the auditable list.
		 */
		public Map<UUID, IItemHandle> liveAuditableItems = new HashMap<UUID, IItemHandle>();
		
		/**
		 * Deferred history graph node hashes in the order they were found; duplicates are not
		 * filtered here.
		 */
		public List<String> historyGraphNodes = new ArrayList<String>();

		/**
		 * Sum over all five collections; zero means nothing was deferred and no follow-up skeleton
		 * is built.
		 */
		public int size() {
			return unmanagedItems.size() +
					simpleItems.size() +
					auditableItems.size() +
					liveAuditableItems.size() +
					historyGraphNodes.size();
		}
	}
	
	/**
	 * Describes the work to be done and marshals all referenced data to the provided {@code result} output stream
	 * @param skeleton
	 * @param svc
	 * @param txMediator
	 * @param result The output stream to marshal items to.
	 * @param marshallingContext 
	 * @throws TeamRepositoryException
	 * @throws IOException
	 */
	public static void replicate(ReplicationSkeleton skeleton,
			IAbstractScmService svc, IRepositoryDataMediator txMediator,
			TarOutputStream result, ReplicationMarshallingContext marshallingContext)
	throws TeamRepositoryException, IOException {
		
		// Everything up to writing the next skeleton runs in one try block, so every failure is
		// either reported inside the TAR stream or rethrown by the catch blocks below.
		try {
			
			// Services
			IServerSideVersionedContentService contentService = svc.getService( IServerSideVersionedContentService.class );
			IContentService repoContentService = svc.getService( IContentService.class );
			IContributorService contribSvc = svc.getService( IContributorService.class );

			// Transaction scoped resources
			ScmTransactionContext rtc = new ScmTransactionContext( (ContributorHandle) svc.getAuthenticatedContributor(), txMediator, true, svc );
			IRepositoryItemService repo = rtc.repositoryItemService();
			
			AdditionalMetadata additional = buildAdditionalMetadataStructure();
			
			// Handlers run in a fixed order, simple items, auditables, versionables and then
			// history graph nodes, all writing into the same stream and the same
			// AdditionalMetadata; of these only handleAuditables and handleHistoryGraphNodes add
			// anything to it.
			handleSimpleItems( skeleton, result, additional, contentService, repoContentService, rtc, marshallingContext );
			
			handleAuditables( skeleton, result, additional, contentService, repoContentService, repo, contribSvc, rtc, marshallingContext );
			
			handleVersionables( skeleton, result, additional, contentService, repoContentService, rtc, marshallingContext );
			
			handleHistoryGraphNodes( skeleton, result, additional, rtc, marshallingContext );
			
			// Build another skeleton as a metadata piece for the client to know what to do next
			ReplicationSkeleton nextSkeleton = buildNextSkeleton( additional );
			// A null skeleton means nothing was deferred, so no ADDITIONAL_SKELETON_METATAG entry
			// is written.
			if( nextSkeleton != null ) {
				writeInTar( nextSkeleton, ReplicationMarshaller.REPLICATION_SKELETON, ADDITIONAL_SKELETON_METATAG, result, marshallingContext );
			}
		} catch( TARWriteFailureException e ){
			svc.getLog().error( Messages.getString("ReplicationUtil.FAILURE_WRITING"), e ); //$NON-NLS-1$
			final Throwable cause = e.getCause();
			throwAcceptedException( cause );
			throw new TeamRepositoryException( cause );
		} catch( Exception e ) {
			try{
				ReplicationUtil.writeInTar( e, ReplicationMarshaller.EXCEPTION, EXCEPTION, result, marshallingContext );
			} catch( TARWriteFailureException e2 ) {
				svc.getLog().error( Messages.getString("ReplicationUtil.5"), e2 ); //$NON-NLS-1$
				svc.getLog().error( Messages.getString("ReplicationUtil.6"), e ); //$NON-NLS-1$
				throwAcceptedException( e );
				throw new TeamRepositoryException( e );
			}
		}
		
		// Reached after success or after an exception entry was written, and writes the archive
		// trailer; it is skipped when an exception escapes the catch blocks.
		result.finish();
	}

	/**
	 * Rethrows e under its own type when it is an IOException, TeamRepositoryException or
	 * unchecked exception; for any other Throwable it returns normally, and the caller must throw
	 * its own wrapper.
	 */
	private static void throwAcceptedException(Throwable e)
			throws IOException, TeamRepositoryException {
		
		final Throwable cause = e;
		
		if( cause instanceof IOException ){
			throw (IOException) cause;
		} else if( cause instanceof TeamRepositoryException ) {
			throw (TeamRepositoryException) cause;
		} else if( cause instanceof RuntimeException ) {
			throw (RuntimeException)cause;
		}
	}

	/**
	 * Returns null when nothing was deferred. Otherwise it copies every deferred collection into a
	 * fresh skeleton; e.g. two deferred hashes and nothing else give a skeleton with just those
	 * two hashes, an empty live data collection and the local component configuration.
	 */
	private static ReplicationSkeleton buildNextSkeleton(
			AdditionalMetadata additional) {
		
		if( additional.size() > 0 ) {
			// create a new skeleton out of all the attached metadata.
			ReplicationSkeleton nextSkeleton = ScmDtoFactory.eINSTANCE.createReplicationSkeleton();
			// Deferred auditables, unmanaged items and simple items go back into the same lists
			// they would occupy in a described skeleton, so the next round handles them like any
			// other request.
			for( IItemHandle i : additional.auditableItems.values() ) {
				nextSkeleton.getAuditableItemHandles().add( i );
			}
	
			for( IItemHandle i : additional.unmanagedItems.values() ) {
				nextSkeleton.getUnmanagedItemHandles().add( i );
			}
	
			for( IItemHandle i : additional.simpleItems.values() ) {
				nextSkeleton.getSimpleItemHandles().add( i );
			}
			
			nextSkeleton.getHistoryGraphNodes().addAll( additional.historyGraphNodes );
	
			// A freshly created skeleton may have no live data object, so one is created before
			// live change sets are added to it.
			LiveDataCollection liveData = nextSkeleton.getLiveData();
			if( liveData == null ) {
				liveData = ScmDtoFactory.eINSTANCE.createLiveDataCollection();
				nextSkeleton.setLiveData( liveData );
			}
			
			for( IItemHandle i : additional.liveAuditableItems.values() ) {
				liveData.getActiveChangeSets().add( i );
			}

			// The next skeleton carries the sending server's component configuration, as describe
			// results do.
			nextSkeleton.setComponentConfiguration(CompatibilityUtil.getComponentConfiguration());

			return nextSkeleton;
		}
		
		return null;
	}

	private static AdditionalMetadata buildAdditionalMetadataStructure() {
		return new AdditionalMetadata();
	}


	/**
	 * Writes each requested node, queues every ancestor that was not itself requested, and walks
	 * history from the queued ancestors to defer up to GRAPH_NODE_CHUNK_SIZE further hashes.
	 * Example: requested {A, B}, A's ancestor is B and B's ancestor is C; A and B are written, B
	 * is not queued, C is queued, and hashes reached by iterating from C fill the quota.
	 */
	private static void handleHistoryGraphNodes(ReplicationSkeleton skeleton,
			TarOutputStream result, AdditionalMetadata additional,
			ScmTransactionContext rtc, ReplicationMarshallingContext marshallingContext) 
	throws TeamRepositoryException, IOException, TARWriteFailureException {
	
		// load the HGNs, these arn't actually the items we want to export, we'll extract the DTOs based on these
		List<String> hashIds = skeleton.getHistoryGraphNodes();
		List<HistoryGraphNode> hgns = rtc.fetchHistoryGraphNode( hashIds );

		// figure out all the parents, so we can add up to a chunk of parents to the result
		Set<String> requested = new HashSet<String>(hashIds);
		List<String> nextBatch = new ArrayList<String>(GRAPH_NODE_CHUNK_SIZE);
		
		for( HistoryGraphNode hgn : hgns ){
			// convert
			HistoryGraphNodeDTO nodeDTO = createHistoryGraphNodeDTO( hgn );
			
			// write out
			writeItemInTar( (EObject) nodeDTO, constructHGNPath( nodeDTO.getHashIdentifier() ), result, marshallingContext );
			
			// figure out the ancestor
			String ancestor = hgn.getAncestorHash();
			if(ancestor != null && requested.add(ancestor)){
				// the ancestor was not requested yet, so look for it in the next chunk
				nextBatch.add( ancestor );
			}
		}
		
		// With the collection of parents, lets load until we have filled our quota for this go round.
		List<String> additionalGraphNodes = additional.historyGraphNodes;
		// The quota counts hashes already held in additional, so it is shared by all queued
		// ancestors; the loop ends when the queue empties or 2048 hashes are deferred, whichever
		// comes first.
		while( nextBatch.size() > 0 && additionalGraphNodes.size() < GRAPH_NODE_CHUNK_SIZE ) {
			// remove(0) takes ancestors in the order they were found; ancestors left in the queue
			// when the quota fills are not deferred in this round.
			Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator( nextBatch.remove( 0 ) );
			
			try {
				// go the local iterator until we get exhausted or we reach the max size of the chunk we're trying to process
				while( additionalGraphNodes.size() < GRAPH_NODE_CHUNK_SIZE && iterator.hasNext( GRAPH_NODE_CHUNK_SIZE )){
					additionalGraphNodes.add( iterator.next( GRAPH_NODE_CHUNK_SIZE ).getHashIdentifier() );
				}
			} finally {
				// Each iterator is closed, even when iteration fails, before the next ancestor's
				// iterator is opened.
				iterator.close();
			}
		}
	}

	/**
	 * For each unmanaged item in the skeleton, writes its complete versionable state and its
	 * contents, plus its version identifier under core/VersionIds/{stateId} when the data mediator
	 * has one for that state.
	 */
	private static void handleVersionables(ReplicationSkeleton skeleton,
			TarOutputStream result, AdditionalMetadata additional,
			IServerSideVersionedContentService contentService,
			IContentService repoContentService, ScmTransactionContext rtc, ReplicationMarshallingContext marshallingContext) 
	throws TeamRepositoryException, IOException, TARWriteFailureException {
	
		IScmItemService scmItemSvc = rtc.service( IScmItemService.class );
		IScmDataMediator scmMediator = rtc.getScmMediator();
		
		// Unmanaged items (versionables) are listed in the skeleton
		for( IVersionableHandle vh : skeleton.getUnmanagedItemHandles() ) {
			IVersionable v = scmItemSvc.fetchState( vh, IScmItemService.COMPLETE );
			writeItemInTar( (EObject) v, constructHistoriedItemPath( MigrationUtil.INSTANCE.getItemTypePath(v.getItemType()), v), result, marshallingContext );
			addContentsInItemToArchive( repoContentService, contentService, (EObject) v, result, additional );
			
			final UUID stateId = v.getStateId();
			// The identifier is looked up by state id; a null result means no identifier entry is
			// written for this state.
			IVersionableIdentifier identifier = scmMediator.getVersionableIdentifier( stateId );
			// write out the identifier to the tar stream
			if(identifier != null) {
				// The wrapper pairs the identifier with its item and state ids so the receiver
				// gets all three in one entry.
				VersionableIdentifierWrapper wrapper = new VersionableIdentifierWrapper(v.getItemId(), stateId, identifier);
				writeInTar(wrapper, ReplicationMarshaller.VERSION_IDENTIFIER, constructVersionIdentifierPath(v), result, marshallingContext);
			}
		}
	}


	/**
	 * Contributors are written once per contributor record, contributor details only in their
	 * latest state, and every other auditable in all its states. The first state the iterator
	 * returns is treated as current and later ones are exported as not current; an active current
	 * change set is held back as live data instead of being written.
	 */
	private static void handleAuditables(ReplicationSkeleton skeleton,
			TarOutputStream result, AdditionalMetadata additional,
			IServerSideVersionedContentService contentService,
			IContentService repoContentService, IRepositoryItemService repo,
			IContributorService contribSvc, ScmTransactionContext rtc, ReplicationMarshallingContext marshallingContext)
	throws TeamRepositoryException, IOException, TARWriteFailureException {
		
		// contributors are written once per contributor record
		HashSet<UUID> fetchedContributorRecords = new HashSet<UUID>();
		for( IAuditableHandle ai : skeleton.getAuditableItemHandles()) {
			
			IItemServiceIterator iter = null;

			// if we are dealing with a contributor, then we write its contributor record once.
			if( ai instanceof IContributorHandle ) {
				IContributorIdentity id = IContributorIdentity.FACTORY.create( ai.getItemId() );
				// The record is looked up through an identity built from the contributor's item
				// id.
				IContributorRecordHandle rh = contribSvc.fetchContributorRecordByIdentity( id );
				if( fetchedContributorRecords.add( rh.getItemId() ) ) {
					IContributorRecord r = (IContributorRecord) repo.fetchItem( rh, IRepositoryItemService.COMPLETE );
					
					// generate an exported auditable for use by the importer
					ExportedAuditable exportedAuditable = ExportFactory.eINSTANCE.createExportedAuditable();
					exportedAuditable.setCurrent( true ); // current item
					exportedAuditable.setItem( (EObject) r );

					// write to the steam
					writeItemInTar( exportedAuditable, constructHistoriedItemPath( MigrationUtil.INSTANCE.getItemTypePath( r.getItemType() ), r ), result, marshallingContext );
				}
				// Contributors never reach the state loop below.
				continue;
			// for contributor details only the latest state is required.
			} else {
				boolean current = true;
				boolean fetchOnlyLatest = (ai instanceof IContributorDetailsHandle);
				
				if(fetchOnlyLatest) {
					// For contributor details only the handle's current item is fetched, so no
					// historic states are exported.
					iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator( repo, new IItemHandle[] { ai }, IRepositoryItemService.COMPLETE );
				} else {
					// fetchAllStates supplies every state of the item; the loop below treats the
					// first one returned as current.
					iter = ItemServiceIteratorFactory.INSTANCE.createFetchStatesIterator( repo, repo.fetchAllStates( ai ), IRepositoryItemService.COMPLETE );
				}
				
				while( iter.hasNext() ) {
					IAuditable a = (IAuditable) iter.next();
					// Only a current state can count as live; from the second state on, current is
					// false, so an active change set met later is exported as history.
					boolean isLiveChangeSet = isActiveChangeSet( a) && current;
					
					// for changesets, we need to check the existence of a cross-component-link
					if( a instanceof IChangeSet ) {
						// Historic states and a live current state get only the read check; a
						// current, non-live change set also has its cross-component link examined.
						if( !current || isLiveChangeSet ) {
							handleChangeSet( additional, repo, a, rtc );
						} else {
							// if the cross-component link was resolved, restart with freshly fetched states.
							if( handleCurrentChangeSet( additional, repo, a, rtc ) ) {
								// Once the link is resolved, the states are fetched again and the
								// loop starts over with current still true, so the refreshed
								// current state is the one that gets written.
								iter = ItemServiceIteratorFactory.INSTANCE.createFetchStatesIterator( repo, repo.fetchAllStates( ai ), IRepositoryItemService.COMPLETE );
								continue;
							}
						}
					} else if( a instanceof IComponent ) {
						// Components must pass both read access and the replication permission of
						// their process area.
						handleComponent( additional, repo, a, rtc );
					} else if( a instanceof IBaseline ) {
						handleBaseline( additional, repo, a, rtc ); 
					}
					
					// live change sets are not written
					if( !isLiveChangeSet ) {
						// generate an exported auditable for use by the importer
						ExportedAuditable exportedAuditable = ExportFactory.eINSTANCE.createExportedAuditable();
						exportedAuditable.setCurrent( current ); // current item
						exportedAuditable.setItem( (EObject) a );
						
						// write to the steam
						writeItemInTar( exportedAuditable, constructHistoriedItemPath( MigrationUtil.INSTANCE.getItemTypePath( a.getItemType() ), a ), result, marshallingContext );
						
						// manage the contents
						addContentsInItemToArchive( repoContentService, contentService, (EObject) a, result, additional );
						
						// manage change set links
						// for the current state of a change set, write out any work item links attached to it
						if( current && a instanceof IChangeSet ) {
							// Links are written only for the current state, so a change set's
							// links appear once no matter how many states it has.
							IChangeSet cs = (IChangeSet)a;
							
							// Find workitem links for this changeset
							ServerLinkProvider linkProvider = new ServerLinkProvider( rtc.getServiceCalled() );
							// Only links of the two listed link type ids are looked up.
							List<ILink> links = ChangeSetLinks.findLinks(
									linkProvider,
									cs,
									new String[] {
											"com.ibm.team.filesystem.oslc_cm.change_request.change_set", //$NON-NLS-1$
											"com.ibm.team.filesystem.workitems.change_set" //$NON-NLS-1$
									},
									null );
							// iterate over all
							for( ILink link : links ) {
								try {
									// ChangeSetLink.from may return null, in which case nothing is
									// written for that link; missing or unreadable link targets
									// are logged and skipped, so one bad link does not fail the
									// whole replication.
									ChangeSetLink csl = ChangeSetLink.from( cs, link, rtc );
									if( csl != null ) {
										writeInTar( csl, ReplicationMarshaller.CHANGE_SET_LINK, csl.getTarPath(), result, marshallingContext );
									}
								}
								catch( ItemNotFoundException e ) {
									// ignore dangling links; log it as a warning so the user knows we saw it
									rtc.getLog().warn( NLS.bind( Messages.getString( "ReplicationUtil.WARN_NON_EXISTENT" ), cs.getItemId().getUuidValue() ), e ); //$NON-NLS-1$
								}
								catch( PermissionDeniedException e ) {
									// ignore any change set links to unpermitted workitems and log the link drop
									rtc.getLog().warn( NLS.bind( Messages.getString( "ReplicationUtil.PERMISSION_DENIED_WORK_ITEM" ), cs.getItemId().getUuidValue() ), e ); //$NON-NLS-1$
								}
							}
						}
						
						// for the current state of a baseline, write its hierarchy unless the client is older than 6.0
						if( current 
								&& a instanceof IBaseline 
								&& !CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_600, marshallingContext.getClientConfiguration()) ) {
							final IBaseline baseline = (IBaseline)a;
							// A current baseline with no hierarchy adds no extra entry.
							final HierarchyBaseline hierarchy = rtc.getHierarchyBaseline( baseline );
							if(hierarchy != null) {
								writeItemInTar( (EObject) hierarchy, constructHistoriedItemPath( MigrationUtil.INSTANCE.getItemTypePath( hierarchy.getItemType() ), hierarchy), result, marshallingContext );
							}
						}
					}
					
					// If we hit a live-changeset, we leave the loop and record it as live data.
					if( isLiveChangeSet ) {
						additional.liveAuditableItems.put( a.getItemId(), a );
						break;
					} else if( current ) {
						// From the second state onward every state is exported with current false.
						current = false;
					}
				}
			}
		}
	}

	/**
	 * @param a
	 * @return whether {@code a} is an active change set
	 */
	private static boolean isActiveChangeSet(IAuditable a) {
		boolean isLiveChangeSet = false;
		if( a.getItemType() == IChangeSet.ITEM_TYPE ) {
			if( ((IChangeSet)a).isActive() ) {
				isLiveChangeSet = true;
			}
		}
		return isLiveChangeSet;
	}

	/**
	 * Baselines get only a read-access check; unlike components, no process permission check is
	 * made for them here.
	 */
	private static void handleBaseline(
		final AdditionalMetadata additional, final IRepositoryItemService repo, 
		final IAuditable a, final ScmTransactionContext rtc) 
	throws TeamRepositoryException {
		final Baseline b = (Baseline)a;
		// A baseline the caller cannot read fails the validator, which aborts the whole replicate
		// call.
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator( rtc );
		validator.checkReadAccess( b );
	}

	/**
	 * Components get both the read-access check and the per-process-area replication permission
	 * check.
	 */
	private static void handleComponent(
		final AdditionalMetadata additional, final IRepositoryItemService repo, 
		final IAuditable a, final ScmTransactionContext rtc) 
	throws TeamRepositoryException {
		final IComponent component = (IComponent)a;
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator( rtc );
		validator.checkReadAccess( component );
		checkComponentPermission( rtc, component );
	}

	/**
	 * Collects the distinct process areas of the given components and runs the replication
	 * permission check once for each, as the logged-in contributor; the first denial throws
	 * PermissionDeniedException naming that contributor and the process area. For example, five
	 * components in two process areas cause two checks.
	 */
	private static void checkComponentPermission(
		ScmTransactionContext rtc, IComponentHandle... components) 
	throws TeamRepositoryException {
		// separate out the components by process area. There's no need to make two process-based-checks saying the same thing
		// this algorithm is a many-to-one algorithm
		final Map<UUID, IProcessAreaHandle>	processAreaMap = new HashMap<UUID, IProcessAreaHandle>();
		final Map<UUID, IComponentHandle> componentMap = new HashMap<UUID, IComponentHandle>();
		final Map<UUID, UUID> componentToProcessId = new HashMap<UUID, UUID>();
		final Map<UUID, Set<UUID>> processAreaIdToComponents = new HashMap<UUID, Set<UUID>>();
		
		ItemProvider provider = new STCItemProvider( rtc );
		for( IComponentHandle comp : components ) {
			final UUID compId = comp.getItemId();
			// Components are keyed by id, so passing the same component twice still leads to at
			// most one check for its process area.
			componentMap.put( compId, comp );
			
			// now grab the process area
			IProcessAreaHandle processArea = ProcessUtils.getProcessArea( comp, provider ); 
			if( processArea != null ) {
				final UUID paItemId = processArea.getItemId();
				processAreaMap.put( paItemId, processArea );
				componentToProcessId.put( compId, paItemId );
				
				Set<UUID> byPa = processAreaIdToComponents.get( paItemId );
				if( byPa == null ) {
					byPa = new HashSet<UUID>();
					processAreaIdToComponents.put( paItemId, byPa );
				}
				
				// it's many-to-one
				byPa.add( compId );
			}
			// TODO if the process area is null, we do not do any permissions checks
		}

    	// The services and the logged-in contributor are fetched once and reused for every process
    	// area.
    	final IProcessServerService ps = rtc.service( IProcessServerService.class );
    	final IRepositoryItemService ts = rtc.service( IRepositoryItemService.class );
    	final IScmQueryService qs = rtc.service( IScmQueryService.class );
    	final Contributor loggedInContributor = rtc.getLoggedInContributor();
		for( IProcessAreaHandle pa : processAreaMap.values() ) {
    		// evaluate the logged-in contributor's permissions for replication in this process area
    		IOperationReport report = 
    				ProcessUtils.processExec( 
    						rtc.getServiceCalled(),
    						pa, 
    						null, 
        					"com.ibm.team.scm.server.distributed", //$NON-NLS-1$
        					ProcessUtils.computeReplicationActionPaths(), 
        					null,
        					null,
        					null,
        					ProcessUtils.EMPTY_BLOCK,
        					ps, 
        					ts, 
        					qs, 
        					loggedInContributor,
        					true );

    		// Check for report permission -- if the permission was denied, forward it up.
    		for( IReportInfo info : report.getInfos() ) {
    			// Only the permissionDenied report info aborts the request; any other info is
    			// ignored.
    			if( info.getIdentifier().equals( "com.ibm.team.process.internal.permissionDenied" ) ) { //$NON-NLS-1$
        			// The process area is fetched only to put its name into the message.
        			ProcessArea processArea = (ProcessArea)rtc.fetchLatest( pa );
    				String message = NLS.bind( Messages.getString("ReplicationUtil.PERMISSION_DENIED"), new Object [] { rtc.getLoggedInContributor().getName(), processArea.getName() } );
    				throw new PermissionDeniedException( message );
    			}
    		}

		}
	}

	/**
	 * Checks read access to the current changeset and, if its cross-component-link has a missing or
	 * incomplete history graph node hash, resolves the link in a new transaction.
	 * 
	 * @param additional
	 * @param repo
	 * @param a
	 * @param rtc
	 * @return whether the cross-component-link was resolved
	 * @throws TeamRepositoryException
	 */
	private static boolean handleCurrentChangeSet(AdditionalMetadata additional,
			IRepositoryItemService repo, IAuditable a, ScmTransactionContext rtc)
	throws TeamRepositoryException {
		// The read check runs first, so a change set the caller cannot read fails before its link
		// is examined.
		handleChangeSet(additional, repo, a, rtc);

		ChangeSet cs = (ChangeSet) a;
		CrossComponentLink link = cs.getXComponentLink();
		if( link != null ) {
			final String hash = link.getHistoryGraphNode(); 
			// A missing hash, or one that HistoryGraphUtil.checkFullHash rejects, triggers
			// resolution in a separate transaction; true is returned only when that resolution
			// reports success, which tells the caller to re-fetch the states.
			if(hash == null || !HistoryGraphUtil.checkFullHash( link.getHistoryGraphNode() ) ){
				// update inline
				if(rtc.resolveCrossComponentLinkInNewTransaction( cs )) {
					return true;
				}
			}
		}
		
		return false;
	}

	private static void handleChangeSet(AdditionalMetadata additional,
			IRepositoryItemService repo, IAuditable a, ScmTransactionContext rtc)
	throws TeamRepositoryException {
		IChangeSet cs = (IChangeSet) a;
		
		ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( new IChangeSet[] { cs } );
	}

	/**
	 * Fetches and writes each listed simple item with its repository contents. Component entries,
	 * configurations and change histories abort the whole request with an exception, and
	 * workspaces must also pass a read check.
	 */
	private static void handleSimpleItems(ReplicationSkeleton skeleton,
			TarOutputStream result, AdditionalMetadata additional,
			IServerSideVersionedContentService contentService,
			IContentService repoContentService, ScmTransactionContext rtc, ReplicationMarshallingContext marshallingContext) 
	throws TeamRepositoryException, IOException, TARWriteFailureException {
		
		// for simple items, we can just extract them out of the skeleton
		for( ISimpleItemHandle si : skeleton.getSimpleItemHandles()) {
			
			// component entries, configurations and change histories are never replicated
			if(si instanceof ComponentEntryHandle) {
				// These type checks run before any fetch, so a forbidden handle fails without
				// reading it; items earlier in the list have already been written by then.
				throw new TeamRepositoryException( new IllegalStateException( "You cannot replicate component entries or workspaces/streams." ) ); //$NON-NLS-1$
			} else if( si instanceof ConfigurationHandle ) {
				throw new TeamRepositoryException( new IllegalStateException( "You cannot replicate configurations!" ) ); //$NON-NLS-1$
			} else if( si instanceof ChangeHistoryHandle ) {
				throw new TeamRepositoryException( new IllegalStateException( "You cannot replicate ChangeHistory objects." ) ); //$NON-NLS-1$
			}
			
			// pull the item
			ISimpleItem s = (ISimpleItem) rtc.repositoryItemService().fetchItem( si, IRepositoryItemService.COMPLETE );
			
			// check permission
			if( s instanceof Workspace ) {
				final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator( rtc );
				validator.checkReadAccess( (IWorkspaceHandle) s );
			}
			
			// write to the steam
			writeItemInTar( (EObject) s, constructHistoriedItemPath( MigrationUtil.INSTANCE.getItemTypePath(s.getItemType()), s ), result, marshallingContext );

			// manage the contents
			addContentsInItemToArchive( repoContentService, contentService, (EObject) s, result, additional );
		}
	}

	/**
	 * Builds the archive path of an item state, of the form
	 * {itemTypePath}/{itemId}/{stateId}.xml
	 * 
	 * @param itemTypePath  The item type path.
	 * @param itemHandle The item state.
	 * @return
	 */
	private static String constructHistoriedItemPath( String itemTypePath, IItemHandle itemHandle) {
		StringBuilder itemPath = new StringBuilder(128);
		itemPath.append( itemTypePath );
		itemPath.append(  ARCHIVE_FILE_SEPARATOR );
		itemPath.append( itemHandle.getItemId().getUuidValue() );
		itemPath.append(  ARCHIVE_FILE_SEPARATOR );
		itemPath.append( itemHandle.getStateId().getUuidValue() );
		itemPath.append( XML_SUFFIX );
		return itemPath.toString();
	}

	/**
	 * Private constructor, so the class is used only through its static members.
	 */
	private ReplicationUtil() {
	}

	/**
	 * Performs a check to see what and how much work is required.
	 * @param operationDescriptor
	 * @param rtc
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static ReplicationSkeleton describeReplication( 
			WorkspaceOperationDescriptor operationDescriptor,
			ScmTransactionContext rtc, ReplicationMarshallingContext context)
	throws TeamRepositoryException {

		// validate request early.
		verifyRequest( operationDescriptor, rtc, context );
		
		// The skeleton always starts with a live data collection, so the handlers can add live
		// workspace data and active history graph nodes without null checks.
		ReplicationSkeleton result = ScmDtoFactory.eINSTANCE.createReplicationSkeleton();
		LiveDataCollection liveData = ScmDtoFactory.eINSTANCE.createLiveDataCollection();
		result.setLiveData( liveData );
		
		AdditionalMetadata additional = buildAdditionalMetadataStructure();
	
		// UPDATE COMPONENTS
		if( operationDescriptor instanceof UpdateComponentsOperationDescriptor ) {
			handleUpdateComponents( operationDescriptor, rtc, result, additional );
		// NEW WORKSPACE
		} else if( operationDescriptor instanceof NewWorkspaceOperationDescriptor ){
			handleNewWorkspace( operationDescriptor, rtc, result, additional );
		// DELIVER
		} else if( operationDescriptor instanceof DeliverCombinedOperationDescriptor ){
			handleDeliver( (DeliverCombinedOperationDescriptor)operationDescriptor, rtc, result, additional );
		// ACCEPT
		} else if( operationDescriptor instanceof AcceptCombinedOperationDescriptor ){
			handleAccept( (AcceptCombinedOperationDescriptor) operationDescriptor, rtc, result, additional );
		} else if( operationDescriptor instanceof AcceptOperationDescriptor ) {
			handleAccept( (AcceptOperationDescriptor) operationDescriptor, rtc, result, additional );
		// CLONE BASELINE SET
		} else if( operationDescriptor instanceof CloneSnapshotOperationDescriptor ) {
			handleCloneSnapshot( (CloneSnapshotOperationDescriptor) operationDescriptor, rtc, result, additional );
		} else if( operationDescriptor instanceof HarmonizeHistoryOperationDescriptor ) {
			handleHarmonizeHistoryOperation( (HarmonizeHistoryOperationDescriptor) operationDescriptor, rtc, result, additional );
		} else { 
			// Any other descriptor type is rejected before anything is added to the skeleton.
			throw new TeamRepositoryException( new IllegalArgumentException( "Unknown operation descriptor" ) ); //$NON-NLS-1$
		}
		
		// Add any additionally collected items to the skeleton
		if( additional.size() > 0 ) {
			for( IItemHandle i : additional.auditableItems.values() ) {
				result.getAuditableItemHandles().add( i );
			}
	
			for( IItemHandle i : additional.unmanagedItems.values() ) {
				result.getUnmanagedItemHandles().add( i );
			}
	
			for( IItemHandle i : additional.simpleItems.values() ) {
				result.getSimpleItemHandles().add( i );
			}
			
			result.getHistoryGraphNodes().addAll( additional.historyGraphNodes );
		}
		
		return result;
	}


	/**
	 * A known client at CLIENT_CONFIG_500 or later passes without checks. A client with no
	 * configuration, or an earlier one, may not receive baselines through deliver or combined
	 * accept, and the exception carries the current service version.
	 */
	private static void verifyRequest(
			final WorkspaceOperationDescriptor operationDescriptor, 
			final ScmTransactionContext rtc, final ReplicationMarshallingContext context) 
	throws UnsupportedServiceVersionException {
		
		// known client at 5.0 or later -- everything is supported
		if(context.getClientConfiguration() != null && !CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_500, context.getClientConfiguration())) {
			return;
		}
		
		final String currentServiceVersion = Integer.toString( ReplicationMarshallingContext.getCurrentServiceVersion() );
		
		if( operationDescriptor instanceof DeliverCombinedOperationDescriptor ) {
			DeliverCombinedOperationDescriptor deliver = (DeliverCombinedOperationDescriptor) operationDescriptor;
			if( deliver.getBaselines().size() > 0) {
				throw new UnsupportedServiceVersionException( "Unable to replicate baselines to older servers.", currentServiceVersion ); //$NON-NLS-1$
			}
		} else if( operationDescriptor instanceof AcceptCombinedOperationDescriptor ) {
			AcceptCombinedOperationDescriptor accept = (AcceptCombinedOperationDescriptor) operationDescriptor;
			if( accept.getBaselines().size() > 0 ) {
				throw new UnsupportedServiceVersionException( "Unable to replicate baselines to older servers.", currentServiceVersion );  //$NON-NLS-1$
			}
		} 
	}

	/**
	 * Builds a deliver skeleton: the source workspace as live data, the latest state of every
	 * change set and baseline, and one permission check over the distinct components they belong
	 * to.
	 */
	private static void handleDeliver(
			DeliverCombinedOperationDescriptor operationDescriptor,
			ScmTransactionContext rtc, ReplicationSkeleton result,
			AdditionalMetadata additional)
	throws TeamRepositoryException {
		
		// Handle the source workspace
		
		LiveWorkspaceData workspaceData = ScmDtoFactory.eINSTANCE.createLiveWorkspaceData();
		// The latest workspace state is fetched so the live data reflects the workspace as it is
		// now.
		Workspace w = rtc.fetchLatest( operationDescriptor.getWorkspace() );

		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator( rtc );
		validator.checkReadAccess( w );
		
		workspaceData.setWorkspace( w );
		result.getLiveData().getWorkspaceData().add( workspaceData );

		// Now grab all the components to grab
		
		Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
		
		List<ChangeSetHandle> changeSets = operationDescriptor.getChangeSets();
		
		// Read access to the whole list is checked before any fetch, so one unreadable change set
		// rejects the request.
		validator.checkReadAccess( changeSets.toArray( new IChangeSetHandle[ changeSets.size() ]) );

		int top = changeSets.size();
		// Fetches in slices of 2048 handles; 5000 handles give slices [0,2048), [2048,4096) and
		// [4096,5000), and an empty list never enters the loop because from already equals top.
		for( int from = 0, to; from != top; from = to ) {

			to = Math.min( from + 2048, top );
			final List<ChangeSetHandle> subList = changeSets.subList( from, to );
			final List<ChangeSet> fetched = rtc.fetchLatest( subList ); 

			for( ChangeSet changeSet : fetched ) {
				// The state handle names the exact latest state, which replicate later fetches and
				// writes.
				result.getAuditableItemHandles().add( changeSet.getStateHandle() );
				
				// triage out the component
				IComponentHandle component = changeSet.getComponent();
				// Keyed by component id, so many change sets in one component lead to a single
				// entry and a single permission check.
				components.put( component.getItemId(), component );
			}
		}
		
		// Add the baselines into the list
		List<BaselineHandle> baselines = operationDescriptor.getBaselines();
		validator.checkReadAccess( baselines.toArray( new IBaselineHandle[ baselines.size() ]) );

		top = baselines.size();
		for( int from = 0, to; from != top; from = to ) {
			to = Math.min( from + 2048, top );

			final List<BaselineHandle> subList = baselines.subList( from, to );
			final List<Baseline> fetched = rtc.fetchLatest( subList ); 
			
			for( Baseline baseline : fetched ) {
				result.getAuditableItemHandles().add( baseline.getStateHandle() );
				
				// add the component itself to the list
				IComponentHandle component = baseline.getComponent();
				components.put( component.getItemId(), component );
			}
		}
		
		// Components from change sets and baselines are checked together, once each.
		checkComponentPermission( rtc, components.values().toArray( new IComponentHandle[ components.size() ] ) );
	}
	
	@SuppressWarnings("unchecked")
	private static void handleCloneSnapshot(
			CloneSnapshotOperationDescriptor operationDescriptor,
			ScmTransactionContext rtc, ReplicationSkeleton result,
			AdditionalMetadata additional) 
	throws TeamRepositoryException {
		
		// For a snapshot, the snapshot itself becomes live data and the latest states of all its
		// baselines become auditables to replicate; no component permission check is made here.
		IBaselineSet bs = rtc.fetchLatest( operationDescriptor.getSnapshot() );
		ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( bs );

		result.getLiveData().getBaselineSets().add( bs );
		
		// FetchUtil fetches the latest state of every baseline in the snapshot, and each state
		// handle is added as an auditable.
		for( Item b : FetchUtil.fetchAllLatest( bs.getBaselines(), rtc ) ) {
			result.getAuditableItemHandles().add( (IBaselineHandle) b.getStateHandle() );
		}
	}

	/**
	 * Plain accept: the same read check, 2048-handle slicing and single component permission check
	 * as the combined form, without baselines.
	 */
	private static void handleAccept(AcceptOperationDescriptor operationDescriptor,
			ScmTransactionContext rtc, ReplicationSkeleton result,
			AdditionalMetadata additional)
	throws TeamRepositoryException {
		
		List<ChangeSetHandle> changeSets = operationDescriptor.getChangeSets();
		ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( changeSets.toArray( new IChangeSetHandle[ changeSets.size() ]) );

		Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
		
		int top = changeSets.size();
		for( int from = 0, to; from != top; from = to ) {
			to = Math.min( from + 2048, top );

			final List<ChangeSetHandle> subList = changeSets.subList( from, to );
			final List<ChangeSet> fetched = rtc.fetchLatest( subList ); 

			for( ChangeSet changeSet : fetched ) {
				result.getAuditableItemHandles().add( changeSet.getStateHandle() );
				
				// pluck the component out
				IComponentHandle component = changeSet.getComponent();
				components.put( component.getItemId(), component );
			}
		}
		
		checkComponentPermission( rtc, components.values().toArray( new IComponentHandle[ components.size() ] ) );
	}
	

	/**
	 * Combined accept: change sets and then baselines are read-checked and fetched in slices of
	 * 2048, and components from both are collected into one map for a single permission check.
	 */
	private static void handleAccept(
			AcceptCombinedOperationDescriptor operationDescriptor,
			ScmTransactionContext rtc, ReplicationSkeleton result,
			AdditionalMetadata additional) throws TeamRepositoryException {
		
		List<ChangeSetHandle> changeSets = operationDescriptor.getChangeSets();

		ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( changeSets.toArray( new IChangeSetHandle[ changeSets.size() ]) );
		
		Map<UUID, IComponentHandle>	components = new HashMap<UUID, IComponentHandle>();
		
		int top = changeSets.size();
		for( int from = 0, to; from != top; from = to ) {
			to = Math.min( from + 2048, top );

			final List<ChangeSetHandle> subList = changeSets.subList( from, to );
			final List<ChangeSet> fetched = rtc.fetchLatest( subList ); 

			for( ChangeSet changeSet : fetched ) {
				result.getAuditableItemHandles().add( changeSet.getStateHandle() );
				
				// triage out the component
				IComponentHandle component = changeSet.getComponent();
				components.put( component.getItemId(), component );
			}
		}
		
		// Add the baselines into the list
		List<BaselineHandle> baselines = operationDescriptor.getBaselines();
		ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( baselines.toArray( new IBaselineHandle[ baselines.size() ]) );
		top = baselines.size();
		for( int from = 0, to; from != top; from = to ) {
			to = Math.min( from + 2048, top );

			final List<BaselineHandle> subList = baselines.subList( from, to );
			final List<Baseline> fetched = rtc.fetchLatest( subList ); 
			
			for( Baseline baseline : fetched ) {
				result.getAuditableItemHandles().add( baseline.getStateHandle() );
				
				// pluck the component out
				final IComponentHandle component = baseline.getComponent();
				components.put( component.getItemId(), component );
			}
		}
		
		checkComponentPermission( rtc, components.values().toArray( new IComponentHandle[ components.size() ] ) );
	}

	/**
	 * For a new workspace, adds the workspace as live data; then, for each component entry whose
	 * component the caller can see, checks process permission, records a change-history time
	 * dependency on the entry, and adds the component's latest state and an era wrapper.
	 */
	private static void handleNewWorkspace(WorkspaceOperationDescriptor operationDescriptor,
			ScmTransactionContext rtc, ReplicationSkeleton result,
			AdditionalMetadata additional) 
	throws TeamRepositoryException {
		
		NewWorkspaceOperationDescriptor op = (NewWorkspaceOperationDescriptor) operationDescriptor;
		// op is the same object as operationDescriptor, so ws is the workspace fetched just below.
		IWorkspaceHandle ws = op.getWorkspace();
		
		// fill out workspace data
		LiveWorkspaceData workspaceData = ScmDtoFactory.eINSTANCE.createLiveWorkspaceData();
		Workspace w = rtc.fetchLatest( operationDescriptor.getWorkspace() );
		
		ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( w );
		
		workspaceData.setWorkspace( w );
		result.getLiveData().getWorkspaceData().add( workspaceData );
		
		// for each visible component entry of the workspace, add the component and its era wrapper
		final List<ComponentEntry> entries = fetchVisibleComponents( ws, rtc );
		for( ComponentEntry entry : entries ) {
			checkComponentPermission( rtc, entry.getComponent() );
			
			// add a component-entry HTD depends
			rtc.addChangeHistoryTimeDependency( entry );
			// The component's latest state is added so replicate writes the component itself.
			result.getAuditableItemHandles().add( rtc.fetchLatest( entry.getComponent() ).getStateHandle() );
			// addEraWrapper finds the live workspace data added above, so no second bucket is made
			// for this workspace; it also repeats the component permission check.
			addEraWrapper( result, rtc, additional, entry );
		}
	}

	/**
	 * Returns the component entries of the workspace whose components are visible to the caller.
	 * 
	 * @param workspace
	 * @param rtc
	 * @return
	 * @throws TeamRepositoryException
	 */
	private static List<ComponentEntry> fetchVisibleComponents(
			IWorkspaceHandle workspace, ScmTransactionContext rtc) 
	throws TeamRepositoryException {
		
		// Grab all the components
		List<ComponentEntry> entries = fetchComponentEntries( workspace, rtc );
		
		// Contribute a call to check the permissions with this list of components
		List<Item> components = fetchComponents( entries, rtc );
		
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator( rtc );
		// The validator returns one flag per item in input order; the loop relies on
		// fetchComponents keeping the order of entries, so visibility[i] refers to entries.get(i).
		boolean[] visibility = validator.validateManagedItems( components.toArray( new IManagedItem[ components.size() ] ) );
		
		// Now trim out any component-entries that are denied.
		final List<ComponentEntry> visibleEntries = new ArrayList<ComponentEntry>( entries.size() );
		for( int i = 0; i < visibility.length; i++ ) {
			if( visibility[i] ) {
				// add the entry
				visibleEntries.add( entries.get( i ) );
			}
		}
		return visibleEntries;
	}

	/**
	 * Fetches the latest state of the component of each entry.
	 * @param entries
	 * @param rtc
	 * @return
	 * @throws TeamRepositoryException
	 */
	private static List<Item> fetchComponents(List<ComponentEntry> entries, ScmTransactionContext rtc)
	throws TeamRepositoryException {
		// fetch all the component handles
		List<IComponentHandle> toFetch = new ArrayList<IComponentHandle>( entries.size() );
		for( ComponentEntry entry : entries ) {
			toFetch.add( entry.getComponent() );
		}
		
		// 5000 handles give j = 0, 1, 2 fetching [0,2048), [2048,4096) and [4096,5000) while l
		// drops through 5000, 2952, 904 and 0; zero handles skip the loop.
		int l = toFetch.size();
		List<Item> toCheck = new ArrayList<Item>( toFetch.size() );
		for(int j = 0; l > 0; j++) {
			int from = j * 2048;
			int size = Math.min( 2048, l );
			toCheck.addAll( rtc.fetchLatest( toFetch.subList( from, from + size ) ) );
			l -= size;
		}
		return toCheck;
	}
	
	/**
	 * Loads all the ComponentEntry records associated with the given {@code workspace}.
	 * @param workspace
	 * @param rtc
	 * @return List of all ComponentEntry records found.
	 * @throws TeamRepositoryException
	 */
	private static List<ComponentEntry> fetchComponentEntries(
			IWorkspaceHandle workspace, ScmTransactionContext rtc)
	throws TeamRepositoryException {
		// The found handles are copied into an ArrayList so subList slices can be taken; they are
		// then fetched in slices of 2048, keeping their order.
		List<ComponentEntryHandle> entries = new ArrayList<ComponentEntryHandle>( WorkspaceUtils.findComponentEntriesForWorkspace( workspace, rtc ) );
		
		int top = entries.size();
		List<ComponentEntry> result = new ArrayList<ComponentEntry>( entries.size() );
		for( int from = 0, to; from != top; from = to ) {
			to = Math.min( from + 2048, top );

			final List<ComponentEntryHandle> subList = entries.subList( from, to );
			final List<ComponentEntry> fetched = rtc.fetchLatest( subList );
			
			result.addAll( fetched );
		}
		return result;
	}

	/**
	 * Adds a live era wrapper for the given component entry to the live workspace data of the skeleton,
	 * and adds the recent history graph nodes of the entry: nodes with a change set state as
	 * active history graph nodes, the others by hash.
	 * @param skeleton 
	 * @param rtc 
	 * @param additional 
	 * @param entry 
	 * @throws TeamRepositoryException 
	 */
	protected static void addEraWrapper(
			ReplicationSkeleton skeleton, ScmTransactionContext rtc,
			AdditionalMetadata additional, ComponentEntry entry)
	throws TeamRepositoryException {
		
		// Find the corresponding bucket where we can write the data for this component entry
		LiveWorkspaceData wsData = skeleton.findLiveWorkspace( entry.getWorkspace() );
		// When the skeleton has no live data for the entry's workspace, the latest workspace is
		// fetched and a new bucket added, so later entries of the same workspace can find it.
		if( wsData == null ) {
			Workspace w = rtc.fetchLatest( entry.getWorkspace() );
			wsData = ScmDtoFactory.eINSTANCE.createLiveWorkspaceData();
			wsData.setWorkspace( w );
			skeleton.getLiveData().getWorkspaceData().add( wsData );
		}
		
		LiveEraWrapper eraWrapper = ScmDtoFactory.eINSTANCE.createLiveEraWrapper();
		// The wrapper holds the component entry itself; the era field stays unset here.
		eraWrapper.setEntry( entry );
		
		// Check it
		checkComponentPermission( rtc, entry.getComponent() );
		wsData.getLiveEras().add( eraWrapper );

		// Walk up the history graph, bounded to a limited number of nodes
		int max = 50;
		final Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator( entry.getHistoryGraphNode() );
		try { 
			while( iterator.hasNext( max ) && max > 0 ) {
				HistoryGraphNode graphNode = iterator.next( max-- );
	
				// Nodes with a change set state id go into live data as full DTOs; the others are
				// deferred by hash to the skeleton's node list, which replicate then writes.
				if(graphNode.getChangeSetStateId() != null) {
					HistoryGraphNodeDTO dto = createHistoryGraphNodeDTO( graphNode );
					skeleton.getLiveData().getActiveHistoryGraphNodes().add( dto );
				} else {
					skeleton.getHistoryGraphNodes().add( graphNode.getHashIdentifier() );
				}
			}
		} finally {
			// The iterator is closed even when fetching a node fails.
			iterator.close();
		}
	}

	/**
	 * Harmonize history: read check on the component; when a workspace is given, the component's
	 * entry there gets a time dependency and an era wrapper; the component's latest state is
	 * always added.
	 */
	private static void handleHarmonizeHistoryOperation(
			HarmonizeHistoryOperationDescriptor op, ScmTransactionContext rtc,
			ReplicationSkeleton result, AdditionalMetadata additional) 
	throws TeamRepositoryException {
		
		final IWorkspaceHandle ws = op.getWorkspace();
		final IComponentHandle comp = op.getComponent();
		ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( comp );
		
		if( ws != null ) {
			final ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace( ws, comp, rtc );
			if( ce == null ) {
				// Reached when the component has no entry in the given workspace.
				ComponentUtils.throwNotInWorkspaceException( comp, rtc );
			} else {
				rtc.addChangeHistoryTimeDependency( ce );
				addEraWrapper( result, rtc, additional , ce );
			}
		}
		result.getAuditableItemHandles().add( rtc.fetchLatest( comp ).getStateHandle() );
	}

	/**
	 * For each component operation, checks process permission and read access and adds the
	 * component's latest state. A workspace seed adds an era wrapper for the component's entry in
	 * that workspace; a baseline seed adds the baseline's state and its history graph node hash.
	 */
	private static void handleUpdateComponents(
			final WorkspaceOperationDescriptor operationDescriptor,
			ScmTransactionContext rtc, ReplicationSkeleton result,
			AdditionalMetadata additional) 
	throws TeamRepositoryException {
		
		final UpdateComponentsOperationDescriptor op = (UpdateComponentsOperationDescriptor) operationDescriptor;
		
		final List<IComponentOpDescriptor> componentOperations = op.getComponentOperations();
		for( IComponentOpDescriptor compOp : componentOperations ) {
			// Add the component-state to be commit, as well as extract out & record any 
			// replace/add stream/baseline into the component
			IComponentHandle component = compOp.getComponent();
			
			checkComponentPermission( rtc, component );
			ReadAccessUtils.getFactory().getValidator( rtc ).checkReadAccess( component );
			
			IContextHandle seed = compOp.getReplaceOrAddSeed();
			if(seed != null) {

				// The seed's item type decides the cast; a seed that is neither a workspace nor a
				// baseline adds nothing extra.
				IWorkspaceHandle wh = seed.getItemType().equals( IWorkspace.ITEM_TYPE ) ? (IWorkspaceHandle) seed : null;
				if(wh != null) {						
					final ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace( wh, component, rtc );
					if( ce == null) {
						ComponentUtils.throwNotInWorkspaceException( component, rtc );
					} else {
						// add the CE to the HTD
						rtc.addChangeHistoryTimeDependency( ce );
						addEraWrapper( result, rtc, additional , ce );
					}
				}

				IBaselineHandle bh = seed.getItemType().equals( IBaseline.ITEM_TYPE ) ? (IBaselineHandle) seed : null;
				if(bh != null) {
					Baseline b = rtc.fetchLatest( bh );
					result.getAuditableItemHandles().add( b.getStateHandle() );
					// Only the baseline's own node hash is added; replicate writes it and defers
					// its ancestors into later rounds.
					result.getHistoryGraphNodes().add( b.getHistoryGraphNode() );
				}
			}

			// The component state is added whether or not a seed was given.
			result.getAuditableItemHandles().add( rtc.fetchLatest( component ).getStateHandle() );
		}
	}

	/**
	 * Negotiates the replication of the data required by the operation from the remote repository.
	 * 
	 * @param remoteDescriptor
	 * @param op
	 * @param abstractSvc
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static LiveDataCollection negotiateReplication(
			RemoteRepoDescriptor remoteDescriptor,
			WorkspaceOperationDescriptor op, AbstractScmService abstractSvc, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException {
		// Wraps the monitor handle in an ScmProgressMonitor and delegates to the overload below.
		return negotiateReplication( remoteDescriptor, op, abstractSvc, new ScmProgressMonitor(abstractSvc, monitor) );
	}
	
	/**
	 * Negotiates the replication of the data required by the operation from the remote repository.
	 * Requires distributed SCM to be enabled and licensed.
	 * 
	 * @param remoteDescriptor
	 * @param op
	 * @param abstractSvc
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static LiveDataCollection negotiateReplication(
			RemoteRepoDescriptor remoteDescriptor,
			WorkspaceOperationDescriptor op, AbstractScmService abstractSvc, ScmProgressMonitor monitor)
		throws TeamRepositoryException {
		
		// The enabled check comes before the license checks, so a disabled feature fails without
		// touching license services.
		IInternalScmService iss = abstractSvc.getService( IInternalScmService.class );
		if( !iss.isDistributedEnabled() ) {
			// block here unless the feature is explicitly enabled
			throw new TeamRepositoryException(Messages.getString( "ReplicationUtil.1" )); //$NON-NLS-1$
		}
		
		// false means the personal-workspace license is not also required for negotiation.
		ILicenseService ls = (ILicenseService) abstractSvc.getService( ILicenseService.class );
		ILicenseAdminService ladmin = (ILicenseAdminService) abstractSvc.getService( ILicenseAdminService.class );
		
		// block if the license assertion fails
		assertDistributedLicense( ls, ladmin, false );
		
		IInternalTransactionService transactionSvc = 
				abstractSvc.getService( IInternalTransactionService.class );
		
		return doNegotiation( remoteDescriptor, op, abstractSvc, transactionSvc, monitor );
	}
	
	// Community Edition
	private static final Set<String> freeKeys = new HashSet<String>();
	static {
		freeKeys.add("com.ibm.team.rtc.developer_2010-7free"); //$NON-NLS-1$
		freeKeys.add("com.ibm.team.rtc.developer-50"); //$NON-NLS-1$
		freeKeys.add("com.ibm.team.rtc.developer-wg"); //$NON-NLS-1$
		freeKeys.add("com.ibm.team.clm.practitioner-wg"); //$NON-NLS-1$
		freeKeys.add("com.ibm.team.rrc.author-wg"); //$NON-NLS-1$
		freeKeys.add("com.ibm.rqm.tester-wg"); //$NON-NLS-1$
	}
	/**
	 * License types and the time they were read, shared by all callers and guarded by LOCK.
	 */
	private static IContributorLicenseType[] types = null;
	private static long currentTime = 0;
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static final long DAY = (1000 * 60 * 60 * 24);
	
	private static final Object LOCK = new Object();
	/**
	 * Used by buildProxyCredentials: the os.name property, its upper-case prefix on Windows, the
	 * environment variable naming the workstation, and a regex that matches one backslash.
	 */
	private static final String OS_NAME_PROP = "os.name"; //$NON-NLS-1$
	private static final String OS_WINDOWS = "WINDOWS"; //$NON-NLS-1$
	private static final String COMPUTER_NAME_EV = "ComputerName"; //$NON-NLS-1$
	private static final String BACK_SLASH_REGEXP = "\\\\";
	
	/**
	 * Tests for distributed permission and also against problematic license configurations.
	 * 
	 * @param ls 
	 * @param las 
	 * @param checkDeveloperInAddition
	 * 
	 * @throws TeamRepositoryException 
	 */
	public static void assertDistributedLicense(ILicenseService ls, ILicenseAdminService las, 
			boolean checkDeveloperInAddition) 
	throws TeamRepositoryException {
		// test for the normal distributed non-community features
		ls.assertLicense( "com.ibm.team.scm.server.distributed" ); //$NON-NLS-1$

		if( checkDeveloperInAddition ) {
			ls.assertLicense( "com.ibm.team.scm.server.createPersonalWorkspace" ); //$NON-NLS-1$
		}

		// check for community editions with distributed configurations
		for( IContributorLicenseType type : getLicenseTypes( las ) ) {
			
			if( freeKeys.contains( type.getId() ) ) {
				throw new LicenseNotGrantedException( Messages.getString("ReplicationUtil.COMMUNITY_NOT_ENABLED") ); //$NON-NLS-1$
			}
			
			// Child keys are checked one level deep only.
			List<IContributorLicenseType> keys = type.getKeys();
			if(keys != null) {
				for( IContributorLicenseType childType : keys ) {
					if( childType != null && freeKeys.contains( childType.getId() ) ) {
						throw new LicenseNotGrantedException( Messages.getString("ReplicationUtil.COMMUNITY_NOT_ENABLED") ); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Reads license types at most once per DAY. The first call loads them and stamps the time;
	 * later calls reload only when more than 86,400,000 ms have passed, e.g. a load at t=0 is
	 * reused at t=86,400,000 and reloaded at t=86,400,001. The remote call runs while LOCK is
	 * held, so concurrent callers never load at the same time.
	 */
	private static IContributorLicenseType[] getLicenseTypes(ILicenseAdminService las)
	throws TeamRepositoryException {
		// poll here, but hold-off for one day per poll
		synchronized( LOCK ) {
			long current = System.currentTimeMillis();
			if( ReplicationUtil.types == null ) {
				ReplicationUtil.types = las.getLicenseTypes();
				ReplicationUtil.currentTime = current;
			} else {
				long delta = current - ReplicationUtil.currentTime;
				if(delta > DAY) {
					ReplicationUtil.types = las.getLicenseTypes();
					ReplicationUtil.currentTime = current;
				}
			}
			return ReplicationUtil.types;
		}
	}

	/**
	 * Registers the live data and skeletal dependencies of the skeleton with the committer.
	 * @param skeleton
	 * @param comitter
	 * @param allLiveData
	 * @param txMediator
	 * @throws TeamRepositoryException 
	 * @throws IOException 
	 */
	protected static void handleReplicationSkeleton(ReplicationSkeleton skeleton, 
			ItemCommitter comitter, ArrayList<LiveDataCollection> allLiveData, 
			RdbRepositoryDataMediator txMediator)
	throws TeamRepositoryException, IOException {

		// The live data, when present, is kept in allLiveData for the final merge in
		// doNegotiation, and each live item is handed to the committer; skeletal dependencies are
		// added in every case.
		LiveDataCollection liveData = skeleton.getLiveData();
		if( liveData != null ) {
			allLiveData.add( liveData );
			
			for( Object changeSet : liveData.getActiveChangeSets() ) {
				comitter.addAuditable( (ChangeSet)changeSet, true, true );
			}

			for( Object hgn : liveData.getActiveHistoryGraphNodes() ) {
				comitter.addHistoryGraphNode( (HistoryGraphNodeDTO)hgn, true );
			}

			for( Object baselineSet : liveData.getBaselineSets() ) {
				comitter.addSimpleItem( (BaselineSet)baselineSet, true );
			}
			
			for( Object workspaceData : liveData.getWorkspaceData() ) {

				LiveWorkspaceData wd = (LiveWorkspaceData)workspaceData;
				comitter.addSimpleItem( (SimpleItem)wd.getWorkspace(), true );

				for( Object era : wd.getLiveEras() ) {
					LiveEraWrapper lew = (LiveEraWrapper) era;
					
					// A wrapper may carry no era; its entry is always added.
					if( lew.getEra() != null ) {
						comitter.addSimpleItem( lew.getEra(), true );
					}
					
					comitter.addSimpleItem( lew.getEntry(), true );
				}
			}
		}
		comitter.addSkeletalDeps( skeleton );
	}

	/**
	 * Works on one iteration of the state machine. Downloads the requested information and appends it to the
	 * repository.
	 * 
	 * @param op
	 * @param skeleton
	 * @param tarInputStream
	 * @param comitter
	 * @param allLiveData
	 * @param transactionSvc 
	 * @param marshallingContext
	 * @param monitor 
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected static ReplicationSkeleton doNegotiationIteration(
			final WorkspaceOperationDescriptor op,
			final ReplicationSkeleton skeleton, 
			final TarInputStream tarInputStream, 
			final ItemCommitter comitter, 
			final ArrayList<LiveDataCollection> allLiveData,
			final IInternalTransactionService transactionSvc,
			final ReplicationMarshallingContext marshallingContext, final ScmProgressMonitor monitor)
	throws TeamRepositoryException {

		// Cancellation is checked before each round, so a cancelled negotiation stops between
		// rounds rather than inside a transaction.
		monitor.checkCancelled();
		
		// Each round commits in its own new transaction; the runnable's result is the next
		// skeleton, and null ends the negotiation loop.
		return transactionSvc.runInNewTransaction( false, new ReplicationTransactionRunnable(
				transactionSvc, op, comitter, skeleton, allLiveData, tarInputStream, monitor, marshallingContext ) );
	}

	/**
	 * Describes the operation at the remote repository, then repeatedly fetches and commits
	 * the replicated data until no further skeleton is returned.
	 * 
	 * @param remoteDescriptor
	 * @param op
	 * @param abstractSvc
	 * @param transactionSvc
	 * @param monitor 
	 * @return
	 * @throws TeamRepositoryException 
	 */
	protected static LiveDataCollection doNegotiation(
			RemoteRepoDescriptor remoteDescriptor,
			WorkspaceOperationDescriptor op,
			AbstractScmService abstractSvc,
			IInternalTransactionService transactionSvc, ScmProgressMonitor monitor)
	throws TeamRepositoryException {
		
		// Grab services
		IRepositoryImportService importSvc = abstractSvc.getService( IRepositoryImportService.class );
		IScmService scm = abstractSvc.getService( IScmService.class );
		IInternalScmItemService itemSvc = abstractSvc.getService ( IInternalScmItemService.class ); 
		IRepositoryItemService repoSvc = abstractSvc.getRepositoryItemServiceForScm();
		IScmImportContentService contentSvc = abstractSvc.getService( IScmImportContentService.class );
		IScmInternalServerSideContentService scmContentSvc = abstractSvc.getService( IScmInternalServerSideContentService.class );
		IContributorService contribSvc = abstractSvc.getService( IContributorService.class );
		IInternalContributorService internalContribSvc = 
				abstractSvc.getService( IInternalContributorService.class );
		
		final IContributorHandle importingContributor = abstractSvc.getAuthenticatedContributor();
		
		// Stays null unless the describe response carries a component configuration, which lets
		// clientRequiresMigration switch on compatibility mode.
		Map<String,String> clientConfiguration = null;
		
		// To be filled out on completion of the iteration
		ArrayList<LiveDataCollection> allLiveData = new ArrayList<LiveDataCollection>();
		
		// This is the collection of all the graph nodes that get adjusted in this process
		List<HistoryGraphNodeDTO> liveNodes = Collections.emptyList();
		
		// Cancellation Check
		monitor.checkCancelled();
		
		// One HTTP client serves the describe request and every later round; its idle connections
		// are closed in the finally block.
		HttpClient httpClient = ReplicationUtil.createHttpClient(abstractSvc.getService(IInternalScmService.class), remoteDescriptor);
		try {
			monitor.setMessage(NLS.bind(Messages.getString( "ReplicationUtil.3" ), remoteDescriptor.getRepoURI()));  //$NON-NLS-1$

			final ReplicationMarshallingContext marshallingContext = new ReplicationMarshallingContext( 
					ReplicationMarshallingContext.getCurrentServiceVersion(),
					remoteDescriptor.getRepoURI() );
			final ReplicationSkeleton skeleton;
			/* 
			 * 	DESCRIBE THIS OPERATION
			 */
			skeleton = ReplicationUtil.postDescribeReplication( op, remoteDescriptor, httpClient, marshallingContext);
			// The remote's configuration is known only after the describe call, so it is set on
			// the context before any TAR data is read.
			if (skeleton.isSetComponentConfiguration()) {
				// Make the remote component configuration available now that we know it
				marshallingContext.setClientConfiguration( skeleton.getComponentConfiguration() );
				clientConfiguration = marshallingContext.getClientConfiguration();
			}
			
			// One committer is shared by all rounds and collects what they import until finish is
			// called.
			ItemCommitter comitter = new ItemCommitter(
							abstractSvc,
							importingContributor,
							scm, 
							repoSvc, 
							itemSvc, 
							scmContentSvc,
							contentSvc,
							importSvc, 
							contribSvc,
							internalContribSvc,
							transactionSvc);
			
			// A remote configuration below CLIENT_CONFIG_500 puts the committer into compatibility
			// mode for every round.
			if ( clientRequiresMigration( clientConfiguration ) ) {
				comitter.setCompatibilityMode( true );
			}
			
			// do iteration
			ReplicationSkeleton nextSkeleton = doNegotiationIteration( op, skeleton, null, comitter, allLiveData, transactionSvc, marshallingContext, monitor );

			// another iteration is needed while a further skeleton is returned
			for( int count = 1; nextSkeleton != null; ) {

				final String messageFormat = Messages.getString("ReplicationUtil.4"); //$NON-NLS-1$
				final String repoURI = remoteDescriptor.getRepoURI();
				monitor.setMessage( NLS.bind( messageFormat, repoURI, ++count ) ); 

				try {
					// A close failure after a successful round is rethrown; after a failed round
					// it is swallowed so the original exception propagates.
					boolean success = false;
					InputStream in = postReplication( abstractSvc, remoteDescriptor, nextSkeleton, httpClient, marshallingContext );
					try {
						// Closing in closes the gzip stream and through it the
						// ReleasingAndAbortingInputStream, which frees the HTTP connection.
						final TarInputStream tarInputStream = new TarInputStream( new UnsynchronizedBufferedInputStream( in ) );
						nextSkeleton = doNegotiationIteration(null, null, tarInputStream, comitter, allLiveData,
								transactionSvc, marshallingContext, monitor );
						success = true;
					} finally {
						try {
							in.close();
						} catch( IOException e ) {
							// only throw if we did not fail before.
							if( success ) {
								throw e;
							}
						}
					}
				} catch( IOException io ) {
					throw new TeamRepositoryException( io );
				}
			}
			
			// Live data from all rounds is migrated only after the last round, and the committer
			// is finished after that.
			liveNodes = comitter.migrateLiveData( allLiveData );
			
			comitter.finish();
		} finally {
			// closeIdleConnections(0) closes every idle connection at once, whether negotiation
			// succeeded or failed.
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
		
		// Merges live data from all rounds into one collection. Nodes from migrateLiveData come
		// first, then each round's nodes, change sets and baseline sets are appended; workspace
		// data for a workspace already present has its eras appended to that bucket instead of a
		// second bucket being added.
		LiveDataCollection result = ScmDtoFactory.eINSTANCE.createLiveDataCollection();
		result.getActiveHistoryGraphNodes().addAll( liveNodes );
		for( LiveDataCollection live : allLiveData ) {
			result.getActiveHistoryGraphNodes().addAll( live.getActiveHistoryGraphNodes() );
			result.getActiveChangeSets().addAll( live.getActiveChangeSets() );
			result.getBaselineSets().addAll( live.getBaselineSets() );
			for( LiveWorkspaceData wd : live.getWorkspaceData() ) {
				
				LiveWorkspaceData source = result.findWorkspaceData( wd.getWorkspace() );
				if(source == null) {
					result.getWorkspaceData().add( wd );
				} else {
					source.getLiveEras().addAll( wd.getLiveEras() );
				}
			}
		}
		return result;
	}
	
	/**
	 * A null configuration means none was reported and never requires migration.
	 */
	private static boolean clientRequiresMigration( final Map<String, String> clientConfig ){

		if (clientConfig == null) {
			return false;
		}
		
		return CompatibilityUtil.isPreClientLevel( CompatibilityUtil.CLIENT_CONFIG_500, clientConfig );
	}
	
	/**
	 * Socket factory and trust manager in one object. It serves httpclient's secure protocol
	 * interface and accepts a server only when its leaf certificate's signature algorithm and
	 * signature bytes equal those stored in the descriptor.
	 */
	private static class SCMSSLSocketFactory implements SecureProtocolSocketFactory, X509TrustManager {
		/**
		 * Protocol names tried in order; the first that yields a usable SSLContext is kept.
		 */
		protected static final String[] algorithms = new String[] {
			"SSL_TLS", //$NON-NLS-1$
			"TLS" //$NON-NLS-1$
		};
		
		protected final SSLContext context;
		protected final RemoteRepoDescriptor desc;
		
		public SCMSSLSocketFactory( RemoteRepoDescriptor desc ) throws GeneralSecurityException, IOException {
			super();
			this.desc = desc;
			SSLContext context = null;
			Exception ex = null;
			
			final TrustManager[] tm = {this};
			// NoSuchAlgorithmException and IllegalArgumentException both move on to the next name;
			// if every name fails, the last failure is rethrown under its own type.
			for(String algo : algorithms) {
				try {
					context = getContext( algo, tm );
					break;
				} catch (NoSuchAlgorithmException e) {
					ex = e;
				} catch (IllegalArgumentException e) {
					ex = e;
				}
			}
			
			if(context == null) {
				if( ex instanceof NoSuchAlgorithmException ) {
					throw (NoSuchAlgorithmException) ex;
				} else {
					throw (IllegalArgumentException) ex;
				}
			}
			
			this.context = context;
		}
		
		/**
		 * The context uses this object as its only trust manager with default key managers and
		 * random source; creating and closing an unconnected socket shows the context can make
		 * sockets before it is accepted.
		 */
		protected static SSLContext getContext( final String algorithm, final TrustManager[] tm )
		throws GeneralSecurityException, IOException {
			SSLContext context = SSLContext.getInstance( algorithm );
			context.init(null, tm, null);

			// create and close a socket to verify the context is usable
			Socket s = context.getSocketFactory().createSocket();
			s.close();
			return context;
		}

		/**
		 * Layers TLS over an already connected socket; autoClose ties the plain socket's lifetime
		 * to the TLS socket.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return this.context.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    /**
	     * Connects a plain socket first and then wraps it; if connecting or wrapping fails, the
	     * plain socket is closed and any close error only logged, so the original exception
	     * propagates.
	     */
	    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
	    	Socket s = new Socket();
	    	boolean success = false;
	    	try {
	    		s.connect( new InetSocketAddress(host, port));
	    		s = this.createSocket(s, host, port, true);
	    		success = true;
	    	} finally {
	    		if(!success) {
	    			try {
	    				s.close();
	    			} catch (IOException e) {
						LogFactory.getLog(ReplicationUtil.class.getName()).error( e.getMessage(), e );
					}
	    		}
	    	}
	    	return s;
	    }

	    /**
	     * Same as the two-argument form, but binds to the given local address and port before
	     * connecting.
	     */
	    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
	    	Socket s = new Socket();
	    	boolean success = false;
	    	try {
	    		s.bind(new InetSocketAddress(localAddress, localPort));
		    	s.connect( new InetSocketAddress(host, port) );
		    	s = this.createSocket(s, host, port, true);
	    		success = true;
	    	} finally {
	    		if(!success) {
	    			try {
	    				s.close();
	    			} catch (IOException e) {
	    				LogFactory.getLog(ReplicationUtil.class.getName()).error( e.getMessage(), e );
					}
	    		}
	    	}
	    	return s;
	    }

	    /**
	     * Applies only the options explicitly set in params, connects within the connection
	     * timeout and, once the socket is wrapped, switches to the configured read timeout.
	     */
	    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {

	    	Socket s = new Socket();
	    	boolean success = false;
	    	try {
		    	if (params.isParameterSet("http.tcp.nodelay")) { //$NON-NLS-1$
		    		s.setTcpNoDelay( params.getTcpNoDelay() );
		    	}

		    	if (params.isParameterSet("http.socket.sendbuffer")) { //$NON-NLS-1$
		    		s.setSendBufferSize( params.getSendBufferSize() );
		    	}

		    	if (params.isParameterSet("http.socket.receivebuffer")) { //$NON-NLS-1$
		    		s.setReceiveBufferSize( params.getReceiveBufferSize() );
		    	}

		    	if (params.isParameterSet("http.socket.linger")) { //$NON-NLS-1$
		    		final int linger = params.getLinger();
		    		// -1 leaves the default, 0 turns linger off, any other value enables it for
		    		// that many seconds, e.g. 5 gives setSoLinger(true, 5).
		    		if( linger == -1 ) {
		    			// disabled -- no linger
		    		} else if ( linger == 0 ) {
		    			s.setSoLinger( false, 0 );
		    		} else {
		    			s.setSoLinger( true, linger );
		    		}
		    	}

		    	// The stale-check setting is mapped onto TCP keep-alive.
		    	if (params.isParameterSet("http.connection.stalecheck")) { //$NON-NLS-1$
		    		s.setKeepAlive( params.isStaleCheckingEnabled() );
		    	}

		    	// Until the socket is wrapped, reads time out after the connection timeout; the
		    	// configured socket timeout replaces it after wrapping.
		    	s.setSoTimeout( params.getConnectionTimeout() );

		    	s.bind(new InetSocketAddress(localAddress, localPort));
		    	// The connect itself is bounded by the same connection timeout.
		    	s.connect( new InetSocketAddress(host, port), params.getConnectionTimeout() );
		    	s = this.createSocket(s, host, port, true);
		    	s.setSoTimeout( params.getSoTimeout() );

		    	success = true;
	    	} finally {
	    		if(!success) {
	    			try {
	    				s.close();
	    			} catch (IOException e) {
	    				LogFactory.getLog(ReplicationUtil.class.getName()).error( e.getMessage(), e );
					}
	    		}
	    	}

	        return s;
	    }

		/**
		 * Client certificate checks are not supported and always throw.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			throw new UnsupportedOperationException();
		}

		/**
		 * An empty array, so no issuer is advertised.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
		throws CertificateException {

			// A missing or empty chain or auth type is rejected with IllegalArgumentException
			// before any comparison.
			if( chain == null || authType == null || chain.length == 0 || authType.length() == 0 ) {
				throw new IllegalArgumentException();
			}
			
			// Only the first certificate of the chain is compared: its signature algorithm OID
			// against the descriptor's, then its signature bytes.
			if( !desc.getServerCertificateSignatureAlgorithm().equals(chain[0].getSigAlgOID()) ) {
				throw new CertificateException( new StringBuilder( "Certificate doesn't match, expected alg " ).append( desc.getServerCertificateSignatureAlgorithm() ).append( " but server presented " ).append( chain[0].getSigAlgOID() ).toString() );  //$NON-NLS-1$//$NON-NLS-2$
			}

			// The stored signature is a list of boxed bytes, copied into an array for
			// Arrays.equals; a difference in length alone makes the comparison fail.
			final List<Byte> l = desc.getServerCertificateSignature();
			final byte[] cert = new byte[ l.size() ];
			int i = 0;
			for( Byte b : l ) {
				cert[ i++ ] = b;
			}
			if( !Arrays.equals( cert, chain[0].getSignature() ) ) {
				throw new CertificateException( new StringBuilder( "Certificate doesn't match, expected " ).append( getByteString(cert) ).append( " but server presented " ).append( getByteString( chain[0].getSignature() ) ).toString() ); //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		
		/**
		 * Renders bytes as lower-case hex without zero padding, separated by spaces, e.g. {0x0a,
		 * 0xff, 0x00} gives "a ff 0"; at least one byte is required, since bytes[0] is read
		 * unconditionally.
		 */
		protected static final String getByteString( final byte[] bytes ) {
			final StringBuilder b = new StringBuilder( bytes.length * 3 );
			b.append( Integer.toHexString( bytes[0] & 0xff ) );
			for( int i = 1; i < bytes.length; i++ ) {
				b.append( ' ' );
				b.append( Integer.toHexString( bytes[ i ] & 0xff ) );
			}
			return b.toString();
		}
	}
	
	/**
	 * Wraps an HTTP response body so closing it also frees the connection. When the body was read
	 * to its end the stream is closed normally; otherwise the method is aborted so unread data is
	 * not left on a reusable connection; releaseConnection runs in both cases.
	 */
	public static class ReleasingAndAbortingInputStream extends InputStream {

		private final HttpMethod method;
		/**
		 * Set when a read returns -1, and also when a read throws, so close then closes the stream
		 * instead of aborting.
		 */
		private boolean eofReached;
		private final InputStream in;
		
		public ReleasingAndAbortingInputStream(HttpMethod method) throws IOException {
			this.in = method.getResponseBodyAsStream();
			this.method = method;
		}
		
		public int read() throws IOException {
			try{
				final int bytesRead = this.in.read();
				this.eofReached = (bytesRead == -1);
				return bytesRead;
			}catch(IOException e){
				this.eofReached = true;
				throw e;
			}
		}
		public int read(byte[] b, int off, int len) throws IOException {
			try{
				final int bytesRead = this.in.read(b, off, len);
				this.eofReached = (bytesRead == -1);
				return bytesRead;
			}catch(IOException e){
				this.eofReached = true;
				throw e;
			}
		}
		public int read(byte[] b) throws IOException {
			try{
				int bytesRead = this.in.read(b);
				this.eofReached = (bytesRead == -1);
				return bytesRead;
			}catch(IOException e){
				this.eofReached = true;
				throw e;
			}
		}
		public long skip(long n) throws IOException {
			return this.in.skip(n);
		}
		public int available() throws IOException {
			return this.in.available();
		}
		public void close() throws IOException {
			try{
				if(!this.eofReached){
					// Aborting drops the connection instead of draining the rest of the body.
					this.method.abort();
				}else{
					this.in.close();
				}
			}finally{
				// Release happens even when abort or close throws.
				this.method.releaseConnection();
			}
		}
		public void mark(int readlimit) {
			this.in.mark(readlimit);
		}
		public void reset() throws IOException {
			this.in.reset();
		}
		public boolean markSupported() {
			return this.in.markSupported();
		}
	}

	/**
	 * Posts a skeleton to the remote replication service and returns the gzip-decoded response
	 * body. On success the connection is released when the caller closes the returned stream; on
	 * any failure before that it is released here.
	 */
	private static InputStream postReplication(
			IAbstractScmService abstractSvc, RemoteRepoDescriptor remoteDescriptor,
			ReplicationSkeleton skeleton, HttpClient httpClient, ReplicationMarshallingContext context ) 
	throws IOException, HttpException, TeamRepositoryException {

		// The service URI keeps the repository path, query and fragment and appends the fixed
		// scmreplicationservice path, adding a slash first when the path lacks one; scheme and
		// host are left null and come from the client's host configuration.
		URI uri = new URI( remoteDescriptor.getRepoURI(), true );
		// rebuild the service URI from the parts of the repository URI
		String path = uri.getPath();
		if(!path.endsWith("/")) { //$NON-NLS-1$
			path += "/"; //$NON-NLS-1$
		}
		path += "scmreplicationservice/com.ibm.team.scm.common.internal.IScmReplicationService"; //$NON-NLS-1$
		URI serviceURI = new URI( null, null, path, uri.getQuery(), uri.getFragment() );
		
		PostMethod post = new PostMethod();
		post.setURI( serviceURI );
		// The user id, auth token and local component configuration travel as request headers.
		post.addRequestHeader("X-com-ibm-team-userid", remoteDescriptor.getAuthToken().getUserid()); //$NON-NLS-1$
		post.addRequestHeader(ScmReplicationServlet.X_TOKEN, remoteDescriptor.getAuthToken().getTruth());
		post.addRequestHeader("X-com-ibm-team-configuration-versions", CompatibilityUtil.getComponentConfiguration()); //$NON-NLS-1$
		// Up to three retries, and none for a request that was already sent.
		post.getParams().setParameter( "http.method.retry-handler", new DefaultHttpMethodRetryHandler( 3, false ) ); //$NON-NLS-1$
		
		ReplicateSkeletonParameter replicate = ScmDtoFactory.eINSTANCE.createReplicateSkeletonParameter();
		replicate.setSkeleton( skeleton );
		replicate.setRootId( remoteDescriptor.getRepoRoot() );
		// The version is the marshalling context's service version, as a decimal string.
		replicate.setVersion( Integer.toString( context.getVersion() ) );
		
		byte[] marshalled = ReplicationMarshaller.getMarshaller().marshalObjectToBytes( ReplicationMarshaller.REPLICATION_SKELETON, replicate, context );
		
		final RequestEntity requestEntity = new ByteArrayRequestEntity( marshalled );
		
		post.setRequestEntity( requestEntity );
		boolean success = false;
		try {
			httpClient.executeMethod( post );
			
			final int status = post.getStatusCode();
			// 401 maps to InvalidAuthenticationTokenException and any other non-200 status to a
			// TeamRepositoryException with the status code and text.
			if( status == 401 ){
				throw new InvalidAuthenticationTokenException( "Auth error" ); //$NON-NLS-1$
			}else if ( status != 200 ){
				throw new TeamRepositoryException( NLS.bind( Messages.getString("ReplicationUtil.ERROR_INVOKING_REMOTE"), new Object []{ remoteDescriptor.getRepoURI(), Integer.valueOf( post.getStatusCode() ), post.getStatusText() } ) );  //$NON-NLS-1$
			}
			
			// A missing Content-Type header is treated like any non-gzip type.
			Header contentTypeHeader = post.getResponseHeader("Content-Type"); //$NON-NLS-1$
			String contentType = null;
			if( contentTypeHeader != null ) {
				contentType = contentTypeHeader.getValue();
			}
			
			// anything other than a gzip stream is a marshalled error response
			if( contentType == null || !contentType.equals( ScmReplicationService.APPLICATION_GZIP ) ) {
				Object object = ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject( 
						new ReleasingAndAbortingInputStream( post ), context );
				
				throw new TeamRepositoryException( 
						NLS.bind( Messages.getString("ReplicationUtil.ERROR_INVOKING_REMOTE"), new Object []{ remoteDescriptor.getRepoURI(), "", object.toString() } ) );  //$NON-NLS-1$//$NON-NLS-2$
			}
			
			// 8192 is the decompression buffer size; from here on the returned stream owns the
			// connection.
			InputStream s = new GZIPInputStream( new ReleasingAndAbortingInputStream( post ), 8192 );
			success = true;
			return s;
		} catch( IOException io ) {
			// convert exception
			String msg = io.toString();
			abstractSvc.getLog().info( msg, io );
			throw new TeamRepositoryException(
					NLS.bind( Messages.getString( "ReplicationUtil.ERROR_INVOKING_REMOTE" ), new Object[] { remoteDescriptor.getRepoURI(), msg, "" } ), //$NON-NLS-1$ //$NON-NLS-2$
					io );
		} finally {
			if( !success && post != null ) {
				post.releaseConnection();
			}
		}
	}

	/**
	 * Wraps the operation, the remote root id and the local marshalling version into a describe
	 * parameter and returns the remote's reply as a skeleton; any other reply type fails the cast.
	 */
	private static ReplicationSkeleton postDescribeReplication(
			WorkspaceOperationDescriptor op,
			RemoteRepoDescriptor remoteDescriptor, 
			HttpClient httpClient, ReplicationMarshallingContext marshallingContext) 
	throws TeamRepositoryException {
		
		DescribeReplicationParameter describe = ScmDtoFactory.eINSTANCE.createDescribeReplicationParameter();
		describe.setOperation( op );
		describe.setRootId( remoteDescriptor.getRepoRoot() );
		describe.setVersion( Integer.toString( marshallingContext.getVersion() ) );
		
		return (ReplicationSkeleton) 
				postRawRequest( ReplicationMarshaller.DESCRIBE_REPLICATION_PARAMETER, describe, remoteDescriptor, httpClient, marshallingContext );
	}

	/**
	 * Generic request and response round trip: marshals the request under type, posts it with the
	 * same URI, headers and retry policy as postReplication, and demarshals the whole reply.
	 * Unlike postReplication, the body is not gzip-decoded and is not returned as a stream.
	 */
	public static Object postRawRequest(
			final int type, final Object request, 
			final RemoteRepoDescriptor remoteDescriptor, final HttpClient httpClient, 
			final ReplicationMarshallingContext marshallingContext) 
	throws TeamRepositoryException, InvalidAuthenticationTokenException {
		
		final ReplicationMarshaller marshaller = ReplicationMarshaller.getMarshaller();
		PostMethod post = null;
		try {
			// Marshalling happens before any connection is used, so a marshalling failure costs no
			// network round trip.
			final byte[] marshalled = marshaller.marshalObjectToBytes(type, request, marshallingContext);
			final RequestEntity requestEntity = new ByteArrayRequestEntity( marshalled );
			
			URI uri = new URI(remoteDescriptor.getRepoURI(), true);
			// rebuild the service URI from the parts of the repository URI
			String path = uri.getPath();
			if(!path.endsWith("/")) { //$NON-NLS-1$
				path += "/"; //$NON-NLS-1$
			}
			path += "scmreplicationservice/com.ibm.team.scm.common.internal.IScmReplicationService"; //$NON-NLS-1$
			URI serviceURI = new URI( null, null, path, uri.getQuery(), uri.getFragment() );

			post = new PostMethod();
			post.setURI(serviceURI);
			
			post.getParams().setParameter( "http.method.retry-handler", new DefaultHttpMethodRetryHandler( 3, false ) ); //$NON-NLS-1$
			
			post.addRequestHeader("X-com-ibm-team-userid", remoteDescriptor.getAuthToken().getUserid()); //$NON-NLS-1$
			post.addRequestHeader(ScmReplicationServlet.X_TOKEN, remoteDescriptor.getAuthToken().getTruth());
			post.addRequestHeader("X-com-ibm-team-configuration-versions", CompatibilityUtil.getComponentConfiguration()); //$NON-NLS-1$
	
			post.setRequestEntity(requestEntity);
			
			httpClient.executeMethod(post);
			
			final int status = post.getStatusCode();
			if( status == 401 ){
				throw new InvalidAuthenticationTokenException( "Auth error" ); //$NON-NLS-1$
			}else if ( status != 200 ){
				throw new TeamRepositoryException( NLS.bind( Messages.getString("ReplicationUtil.ERROR_INVOKING_REMOTE"), new Object []{ remoteDescriptor.getRepoURI(), Integer.valueOf( post.getStatusCode() ), post.getStatusText() } ) );  //$NON-NLS-1$
			}
			
			InputStream	postResult = post.getResponseBodyAsStream();
			
			// Demarshalling must complete here, because the finally block releases the connection
			// as soon as the method returns.
			return marshaller.demarshalInputStreamToObject( postResult, marshallingContext );
		} catch( IOException io ) {
			// convert exception
			String msg = io.toString();
			throw new TeamRepositoryException( 
					NLS.bind( Messages.getString("ReplicationUtil.ERROR_INVOKING_REMOTE"), new Object []{ remoteDescriptor.getRepoURI(), msg, "" } ), io );  //$NON-NLS-1$//$NON-NLS-2$
		} finally {
			// The connection is released on every path once the method was created.
			if( post != null ) {
				post.releaseConnection();
			}
		}
	}

	/**
	 * @param tarEntryName
	 * @return
	 */
	protected static boolean isContent(String tarEntryName) {
		// Each prefix test matches the names built by the corresponding construct method above.
		return tarEntryName.startsWith(ReplicationUtil.CONTENTS_DIR_PATH);
	}

	/**
	 * @param tarEntryName
	 * @return
	 */
	protected static boolean isDeletedContent(String tarEntryName) {
		return tarEntryName.startsWith(ReplicationUtil.DELETED_CONTENTS_DIR_PATH);
	}
	
	/**
	 * @param tarEntryName
	 * @return
	 */
	protected static boolean isHistoryGraphNode(String tarEntryName) {
		return tarEntryName.startsWith( HGN_HASH_PATH );
	}

	/**
	 * @param tarEntryName
	 * @return
	 */
	protected static boolean isVersionIdNode(final String tarEntryName) {
		// A null name fails the Assert instead of a NullPointerException.
		Assert.isNotNull( tarEntryName );
		return tarEntryName.startsWith( VERSION_ID_HASH_PATH );
	}


	private static Credentials buildProxyCredentials(final String proxyUserName,final String password) {
		Credentials credentials;
		// os.name is upper-cased with Locale.ENGLISH, so the prefix test does not depend on the
		// default locale.
		if(System.getProperty(ReplicationUtil.OS_NAME_PROP).toUpperCase(Locale.ENGLISH).startsWith(ReplicationUtil.OS_WINDOWS)){
			// NTLM
			String userName = proxyUserName;
			String domainName = ""; //$NON-NLS-1$
			// split drops trailing empty strings, so "DOMAIN\" yields one part and is kept whole.
			String[] s = userName.split( BACK_SLASH_REGEXP );
			if(s.length == 2) {
				// domain / user name
				domainName = s[0];
				userName = s[1];
			}
			String hostName = System.getenv( ReplicationUtil.COMPUTER_NAME_EV );
			if(hostName == null) {
				hostName = ""; //$NON-NLS-1$
			}
			credentials = new NTCredentials( userName, password, hostName, domainName );
		}else{
			// user name and password
			credentials = new UsernamePasswordCredentials( proxyUserName, password );
		}
		return credentials;
	}

	/**
	 * Builds an HTTP client bound to the repository's host. https with a stored certificate
	 * signature uses SCMSSLSocketFactory with default port 443, while other schemes use the
	 * registered protocol; a configured proxy is set, with credentials only when a user name is
	 * given.
	 */
	public static HttpClient createHttpClient(
			IInternalScmService internalScmService, RemoteRepoDescriptor desc) 
	throws TeamRepositoryException {
		
		// Signature and algorithm must be both present or both absent; exactly one of them set
		// throws IllegalArgumentException.
		boolean noCertSig = ( desc.getServerCertificateSignature() == null || desc.getServerCertificateSignature().isEmpty() );
		boolean noCertSigAlg  = (desc.getServerCertificateSignatureAlgorithm() == null);
		if(noCertSig != noCertSigAlg) {
			throw new IllegalArgumentException( );
		}
		
		HttpClient httpClient = new HttpClient();
		HostConfiguration config = httpClient.getHostConfiguration();
		
		try {
			URI uri = new URI(desc.getRepoURI(), true);
			final Protocol p;
			if(uri.getScheme().equals("https")) { //$NON-NLS-1$
				// With no stored algorithm, https uses httpclient's registered default protocol.
				if( desc.getServerCertificateSignatureAlgorithm() == null ) {
					p = Protocol.getProtocol( uri.getScheme() );
				} else {
					// only accept the server certificate whose signature matches the descriptor
					SCMSSLSocketFactory factory;
					try {
						factory = new SCMSSLSocketFactory( desc );
					} catch( GeneralSecurityException e ) {
						// Failure to build any SSL context surfaces as a TeamRepositoryException.
						throw new TeamRepositoryException( e );
					}

					p = new Protocol( "https", (ProtocolSocketFactory)factory, 443 ); //$NON-NLS-1$
				}
			} else {
				p = Protocol.getProtocol( uri.getScheme() );
			}
			config.setHost(new HttpHost(uri.getHost(), uri.getPort(), p));
		} catch (IOException e) {
			throw new TeamRepositoryException( e );
		}
		
		String host = internalScmService.getProxyHost();
		// A null or empty proxy host means no proxy is configured.
		if(host != null && host.length() != 0) {
			int port = internalScmService.getProxyPort();
			String userName = internalScmService.getProxyUserName();
			String password = internalScmService.getProxyPassword();
			AuthScope proxyAuthScope = new AuthScope(host, port);
			
			config.setProxy( host, port );
			if(userName != null && userName.length() != 0) {
				Credentials credentials = buildProxyCredentials( userName, password );
				// Proxy credentials are scoped to the proxy's host and port only.
				httpClient.getState().setProxyCredentials( proxyAuthScope, credentials );
			}
		}

		return httpClient;

	}
	
	/**
	 * Fetch versionables items from a repo 
	 * @param remoteDescriptor
	 * @param handles
	 * @param abstractSvc
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static List<IVersionable> fetchVersionables(
			final RemoteRepoDescriptor remoteDescriptor, 
			final List<IVersionableHandle> handles, 
			final AbstractScmService abstractSvc)
	throws TeamRepositoryException {
		
		// Posts a FetchVersionablesRequest to the remote and returns the items in the order of the
		// given handles, matched by state id; a handle whose state is missing from the result
		// yields a null element, and duplicate handles yield the same item twice.
		final IInternalScmService iss = abstractSvc.getService( IInternalScmService.class );
		final HttpClient httpClient = ReplicationUtil.createHttpClient( iss, remoteDescriptor );
		try {
			//create request
			FetchVersionablesRequest request = new FetchVersionablesRequest( handles );
					
			//do post
			FetchVersionablesResult result = (FetchVersionablesResult) request.postRequest( remoteDescriptor, httpClient );
			
			//extract items and map with their stateId
			Map<UUID, IVersionable> map = new HashMap<UUID, IVersionable>();
			// Items are keyed by state id, so two results with the same state id keep the later
			// one.
			for ( IVersionable item: result.getItems() ) {
				map.put( item.getStateId(), item );
			}
			
			//keep the same ordering as supplied by the given handles
			List<IVersionable> items = new ArrayList<IVersionable>( handles.size() );
			for ( IVersionableHandle handle: handles ) {
				IVersionable item = map.get( handle.getStateId() );
				items.add( item );
			}
			return items;
		} finally {
			// The client is used once, so its idle connections are closed whether the request
			// succeeded or failed.
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
	}
}
