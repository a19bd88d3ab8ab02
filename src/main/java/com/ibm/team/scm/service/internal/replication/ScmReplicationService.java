/*
 * Serves replication over HTTP POST. The request body is decoded into one of three request types,
 * and the server-wide distributed setting, the repository root id, the client version and the
 * distributed license are checked. The work then runs in a transaction that writes its result to
 * the response. Skeleton requests stream a gzip-compressed tar built by ReplicationUtil.replicate.
 * Describe requests marshal a ReplicationSkeleton. Service requests marshal the
 * ReplicationServiceResult from handleRequest. Exceptions are returned to the client as a
 * marshalled EXCEPTION result, with an HTTP error status or a rethrow as the fallback when that
 * cannot be written. A lazily built item-service wrapper is cached for root checks and SCM
 * helpers.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.common.internal.IScmReplicationService;
import com.ibm.team.scm.common.internal.UnsupportedServiceVersionException;
import com.ibm.team.scm.common.internal.dto.DescribeReplicationParameter;
import com.ibm.team.scm.common.internal.dto.ReplicateSkeletonParameter;
import com.ibm.team.scm.common.internal.dto.ReplicationParameter;
import com.ibm.team.scm.common.internal.dto.ReplicationSkeleton;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.CacheItemServiceWrapper;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.content.ContentHttpUtil;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class ScmReplicationService extends TeamRawService implements IScmReplicationService, IAbstractScmService {
	
	/**
	 * Content type set on successful skeleton responses, whose body is a gzip-compressed tar.
	 */
	public static final String APPLICATION_GZIP = "application/gzip"; //$NON-NLS-1$
	/**
	 * Content type set when a marshalled error result replaces the response body after a failure.
	 */
	public static final String APPLICATION_EXCEPTION = "application/octet"; //$NON-NLS-1$

	
	/**
	 * Built on first use and cleared on deactivate; volatile so that a wrapper assigned on one
	 * request thread is visible to others.
	 */
	private volatile IRepositoryItemService itemSvc;

	@Override
	protected void deactivate() {
		super.deactivate();
		itemSvc = null;
	}
	
	/**
	 * Handles every POST the same way whatever the suffix. The body is decoded first, and if that
	 * fails the error is reported and nothing else runs.
	 */
	public void perform_POST(String suffix, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final Object data;

		try {
			// The body is decoded with this server's current service version, since the client's
			// version is only known from the decoded object.
			data = getPostData(request);
		} catch (Exception e) {
			// Report the failure to the client as a marshalled result.
			try {
				TeamRepositoryException exception;
				// A version mismatch is passed on unchanged, so the client receives that exception
				// type; any other decode failure is wrapped with a localized message that includes
				// its text.
				if (e instanceof UnsupportedServiceVersionException) {
					exception = (UnsupportedServiceVersionException)e;
				}
				else {
					exception = new TeamRepositoryException(NLS.bind(Messages.getString("ScmReplicationService.4"), e.getMessage()), e); //$NON-NLS-1$
				}
				exception.fillInStackTrace();
				try {
					new ReplicationServiceResult(ReplicationMarshaller.EXCEPTION, exception).marshalToStream(
							response.getOutputStream(), new ReplicationMarshallingContext(ReplicationMarshaller.REPLICATION_UNKNOWN_SERVICE_VERSION, request));
				} catch (Exception ex) {
					// Normally we shouldn't get here.
					ContentHttpUtil.sendError(response, 400, NLS.bind(Messages.getString("ScmReplicationService.3"), e.getMessage())); //$NON-NLS-1$
				}
			} catch (Exception ex) {
				// Reporting the failure failed; send a plain status error with the original exception message.
				ContentHttpUtil.sendError(response, 400, NLS.bind(Messages.getString("ScmReplicationService.3"), e.getMessage())); //$NON-NLS-1$
			}
			return;
		}
		
		// Guarantees a response buffer of at least 8192 bytes; the servlet API requires this to be
		// set before any body content is written.
		if (response.getBufferSize() < 8192) {
			response.setBufferSize(8192);
		}
		
		try {
			// Checked before the request type, so with distributed operation off every request,
			// even one of an unknown type, gets a marshalled error rather than a 501.
			if (!distributedEnabled()) {
				throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmReplicationService.2"), request.getRequestURL())); //$NON-NLS-1$
			}

			if (data instanceof ReplicateSkeletonParameter) {
				final ReplicateSkeletonParameter parm = ((ReplicateSkeletonParameter)data);
				// Root, version and license are all checked before the content type is set or
				// anything is written, so a failure here can still be replaced by the error result
				// after response.reset.
				checkRoot(request, parm);
				checkVersion(request, parm);
				assertLicense();
				response.setHeader("Content-Type", APPLICATION_GZIP); //$NON-NLS-1$
				
				final ReplicationSkeleton skeleton = parm.getSkeleton();
				// The tar writer sits on a GZIP stream with an 8192-byte buffer over the servlet
				// output. The finally block closes it whether or not replication succeeds.
				final TarOutputStream result = new TarOutputStream(new GZIPOutputStream(response.getOutputStream(), 8192));
				try {
					getService(IInternalTransactionService.class).runInTransaction(true, new IRepositoryRunnable<Object>() {
						public Object run(IRepositoryDataMediator mediator) throws TeamRepositoryException {
							try {
								// Items are written straight into the response stream inside the
								// transaction, marshalled with the version carried in the
								// parameter. IOExceptions are wrapped so they leave
								// runInTransaction as TeamRepositoryException.
								ReplicationUtil.replicate(skeleton, ScmReplicationService.this, mediator, result, new ReplicationMarshallingContext(parm.getVersion(), request));
								return null;
							} catch (IOException ioe) {
								throw new TeamRepositoryException(ioe);
							}
						}
					});
				} finally {
					result.close();
				}
			} else if (data instanceof DescribeReplicationParameter) {
				final DescribeReplicationParameter parm = ((DescribeReplicationParameter)data);
				final WorkspaceOperationDescriptor desc = parm.getOperation();
				// The stream is fetched before the checks, but nothing is written to it until the
				// skeleton is marshalled inside the transaction.
				final OutputStream responseStream = response.getOutputStream();
				checkRoot(request, parm);
				checkVersion(request, parm);
				assertLicense();
				getService(IInternalTransactionService.class).runInTransaction(true, new IRepositoryRunnable<ReplicationSkeleton>() {
					public ReplicationSkeleton run(IRepositoryDataMediator mediator) throws TeamRepositoryException {	
						// The SCM context combines the authenticated contributor with this
						// transaction's mediator. The describe result is stamped with this
						// server's component configuration before being marshalled to the client.
						ScmTransactionContext rtc = new ScmTransactionContext((ContributorHandle) getAuthenticatedContributor(), mediator, true, ScmReplicationService.this);
						ReplicationMarshallingContext context = new ReplicationMarshallingContext(parm.getVersion(), request);
						ReplicationSkeleton result = ReplicationUtil.describeReplication(desc, rtc, context);
						result.setComponentConfiguration(CompatibilityUtil.getComponentConfiguration());
						ReplicationMarshaller.getMarshaller().marshalObjectToOutputStream(ReplicationMarshaller.REPLICATION_SKELETON, result, responseStream, context);
						return result;
					}
				});				
			} else if (data instanceof ReplicationServiceRequest) {
				final ReplicationServiceRequest requestData = ((ReplicationServiceRequest)data);
				// Service requests carry their own repository id, and their version is checked
				// from a request header rather than from a ReplicationParameter.
				checkRoot(request, requestData.getRepositoryId());
				checkServiceRequest(request);
				assertLicense();
				// handleRequest does the work inside the transaction. The result is marshalled
				// only after the transaction returns, using the request's own service version.
				final ReplicationServiceResult result = getService(IInternalTransactionService.class).runInTransaction(true, new IRepositoryRunnable<ReplicationServiceResult>() {
					public ReplicationServiceResult run(IRepositoryDataMediator mediator)
							throws TeamRepositoryException {
						return requestData.handleRequest(new ScmTransactionContext((ContributorHandle) getAuthenticatedContributor(), mediator, true, ScmReplicationService.this));
					}
				});
				result.marshalToStream(response.getOutputStream(), new ReplicationMarshallingContext(requestData.getServiceVersion(), request));
			} else {
				// A body that decodes to any other type gets status 501, with no marshalled
				// result.
				ContentHttpUtil.sendError(response, 501, "Invalid post data"); //$NON-NLS-1$
			}
		} catch (PermissionDeniedException pde) {
			try {
				// reset discards headers and buffered body so the error result replaces partial
				// output; the servlet API only allows this while the response is not yet
				// committed.
				response.reset();
				response.setHeader("Content-Type", APPLICATION_EXCEPTION); //$NON-NLS-1$
				new ReplicationServiceResult(ReplicationMarshaller.EXCEPTION, pde).marshalToStream(
						response.getOutputStream(), new ReplicationMarshallingContext(ReplicationMarshaller.REPLICATION_UNKNOWN_SERVICE_VERSION, request));
			} catch (Exception e) {
				// Normally we shouldn't get here.
				ContentHttpUtil.sendError(response, 403, pde.getMessage());
			}
		} catch (Exception e) {
			// Every other exception, including those thrown by the transactions, is marshalled as
			// an EXCEPTION result, using the unknown service version.
			try {
				response.reset();
				response.setHeader("Content-Type", APPLICATION_EXCEPTION); //$NON-NLS-1$
				new ReplicationServiceResult(ReplicationMarshaller.EXCEPTION, e).marshalToStream(
						response.getOutputStream(), new ReplicationMarshallingContext(ReplicationMarshaller.REPLICATION_UNKNOWN_SERVICE_VERSION, request));
			} catch (Exception ex) {
				// Normally we shouldn't get here.
				if (e instanceof IOException) {
					throw (IOException)e;
				}
				if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				}
				IOException ioe = new IOException(e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
		}
	}

	/**
	 * Looks up the license and license admin services and passes them, with the flag true, to
	 * ReplicationUtil.assertDistributedLicense; its failure reaches perform_POST's general catch.
	 */
	private void assertLicense() throws TeamRepositoryException {
		ILicenseService ls =(ILicenseService)getService(ILicenseService.class);
		ILicenseAdminService admin = (ILicenseAdminService)getService(ILicenseAdminService.class);
		
		ReplicationUtil.assertDistributedLicense(ls, admin, true);
		
	}

	/**
	 * Verifies the version string carried in the parameter, passing the request URL along with it.
	 */
	private void checkVersion(HttpServletRequest request,
			ReplicationParameter parm) throws TeamRepositoryException {
		String versionString = parm.getVersion();
		
		StringBuffer requestURL = request.getRequestURL();
		ReplicationMarshallingContext.verifyVersion(versionString, requestURL.toString());
	}
	        
	private void checkServiceRequest(HttpServletRequest request) throws TeamRepositoryException {
		// A request without this header sends null to the verifier.
		String clientConfig = request.getHeader("X-com-ibm-team-configuration-versions"); //$NON-NLS-1$
		ReplicationMarshallingContext.verifyServiceRequestVersion(clientConfig, request.getRequestURL().toString());
	}
	        
	private void checkRoot(HttpServletRequest request,
			ReplicationParameter parm) throws TeamRepositoryException {
		UUID rootId = parm.getRootId();
		checkRoot(request, rootId);
	}
	
	/**
	 * Rejects a null id, then compares the id with the item id of this repository's root, read
	 * through the cached item service. A mismatch reports the client's id, this repository's id
	 * and the request URL.
	 */
	void checkRoot(HttpServletRequest request, UUID rootId) throws TeamRepositoryException {
		if (rootId==null)
			throw new TeamRepositoryException(Messages.getString("ScmReplicationService.0")); //$NON-NLS-1$

		// Here we check for the signature of the repository
		IRepositoryItemService itemSvc = getRepositoryItemServiceForScm();
		IRepositoryRoot repositoryRoot = itemSvc.getRepositoryRoot();
		UUID itemId = repositoryRoot.getItemId();
		
		if(!itemId.equals(rootId)){
			throw new TeamRepositoryException( NLS.bind(Messages.getString("ScmReplicationService.6"), new Object[] {rootId.toString(), itemId.toString(), request.getRequestURL()})); //$NON-NLS-1$
		}
	}

	private boolean distributedEnabled() {
		IInternalScmService service = getService(IInternalScmService.class);

		return service.isDistributedEnabled();
	}

	/**
	 * Reads the whole request body through the replication marshaller; the runtime type of the
	 * result picks the branch in perform_POST.
	 */
	private Object getPostData(HttpServletRequest request) throws TeamRepositoryException, IOException {		
		return ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(request.getInputStream(), new ReplicationMarshallingContext(ReplicationMarshallingContext.getCurrentServiceVersion(), request));
	}

	/**
	 * Creates the caching wrapper from the item service and the component metadata service on
	 * first use, then returns that instance until deactivate clears it.
	 */
	public IRepositoryItemService getRepositoryItemServiceForScm() throws TeamRepositoryException {
	    if (itemSvc==null) {
	        itemSvc = new CacheItemServiceWrapper(getService(IRepositoryItemService.class), getService(IComponentMetadataProviderManagerService.class));
	    }
	    return itemSvc;
	}
	
	/**
	 * Each call looks up the transaction, mapping and component metadata services and delegates to
	 * AbstractScmService.getScmMediator.
	 */
	public IScmDataMediator getScmMediator() throws TeamRepositoryException {
		IInternalTransactionService txnSvc = getService(IInternalTransactionService.class);
		IMappingService mappingService = getService(IMappingService.class);
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        return AbstractScmService.getScmMediator(txnSvc, mappingService, cmpms);
	}
}
