/*
 * Serves SCM items over a CRUD REST service that allows reads only. Create, update and delete
 * always throw UnsupportedOperationException, and readItem returns managed items only after a
 * read-access check. Responses pass through the inner Serializer, which uses compact rendering for
 * compact requests unless the team REST client asks for JSON or XML. The service also builds a
 * caching item-service wrapper on first use and clears it on deactivate. It assembles the SCM
 * mediator from the transaction, mapping and metadata services on each call.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.AbstractCrudService;
import com.ibm.team.repository.service.BaseCrudSerializer;
import com.ibm.team.repository.service.ICrudSerializer;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.CacheItemServiceWrapper;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.oslc.compactrenderer.CompactRenderer;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScmCrudService extends AbstractCrudService implements IAbstractScmService {

	/**
	 * Created by getRepositoryItemServiceForScm on first use and reset to null in deactivate, so a
	 * reactivated service builds a new wrapper.
	 */
	private volatile IRepositoryItemService repositoryItemServiceForScm;
	
	private class Serializer extends BaseCrudSerializer {

		protected Serializer(ICrudService crudService, String repositoryURL) {
			super(crudService, repositoryURL);
		}
		
		@Override
		public void serializeItem(HttpServletRequest req,
				HttpServletResponse resp, Location loc, IItem item)
				throws IOException {
			// Checks run in this order: the client clash test first, then the compact content
			// type, then compact preview for the item's type, and finally the standard
			// serialization.
			if (avoidClash(req)) {
				super.serializeItem(req, resp, loc, item);
			} else {
			
				IScmService scmService = ScmCrudService.this.getService(IScmService.class);

				if (CompactRenderer.isContentTypeJazzCompactRendering(req)) {
					CompactRenderer renderer = new CompactRenderer(scmService);
					renderer.serialize(req, resp, loc, item, ScmCrudService.this);

				}else if (CompactRenderer.isCompactPreview(loc, item.getItemType())) {
					CompactRenderer renderer = new CompactRenderer(scmService);
					renderer.serializeCompactPreview(req, resp, loc, item, ScmCrudService.this);
				} else {
					
					super.serializeItem(req, resp, loc, item);
				}
			}
		}

		/**
		 * Example: a JSON request whose agent header equals the client class name returns true, so
		 * it gets standard output. The same request with another agent returns false. A request
		 * that is neither JSON nor XML returns false whatever its agent. The "http.useragent"
		 * header wins, and User-Agent is read only when it is absent.
		 */
		boolean avoidClash(HttpServletRequest req) {
			// JSON or XML requests from the REST service client get the standard serialization instead of the compact one
			HttpUtil.MediaType mediaType = ServerHttpUtil.getRequestedRepresentation(req);
			if (HttpUtil.MediaType.JSON == mediaType || HttpUtil.MediaType.XML == mediaType) {
		        String userAgent = req.getHeader("http.useragent");
		        if (userAgent == null) {
		        	userAgent = req.getHeader("User-Agent");
		        }
		        return "com.ibm.team.repository.transport.client.TeamRestServiceClient".equals(userAgent);
			}
	        return false;
		}

		
	}

	
	@Override
	protected void deactivate() {
		super.deactivate();
		repositoryItemServiceForScm = null;
	}


	/**
	 * Each call creates a new serializer bound to the repository URL of the current request.
	 */
	public ICrudSerializer getSerializer() {
		return new Serializer(this, getRequestRepositoryURL());
	}

	
	protected IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.scm.service.internal.IAbstractScmService#getRepositoryItemServiceForScm()
	 */
	@Override
	public IRepositoryItemService getRepositoryItemServiceForScm() throws TeamRepositoryException {
		// The wrapper combines the item service with the component metadata manager and is reused
		// by later calls until deactivate clears it.
		if (repositoryItemServiceForScm == null) {
			repositoryItemServiceForScm = new CacheItemServiceWrapper(
					getService(IRepositoryItemService.class),
					getService(IComponentMetadataProviderManagerService.class));
		}
		return repositoryItemServiceForScm;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.scm.service.internal.IAbstractScmService#getScmMediator()
	 */
	@Override
	public IScmDataMediator getScmMediator() throws TeamRepositoryException {
		// The services are looked up again on each call rather than cached.
		IInternalTransactionService txnSvc =
				getService(IInternalTransactionService.class);
		IMappingService mappingService = 
				getService(IMappingService.class);
		IComponentMetadataProviderManagerService cmpms =
				getService(IComponentMetadataProviderManagerService.class);
		return AbstractScmService.getScmMediator(txnSvc, mappingService, cmpms);

	}

	public IItemHandle createItem(IItem item, Map<String,String[]> parameters)
			throws TeamRepositoryException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public IItem readItem(IItemHandle handle, Map<String, String[]> parameters) throws TeamRepositoryException {
		// Only handles whose class is a managed item handle in the repository model are accepted,
		// and every other handle throws. The access check runs before super.readItem, so an item
		// that fails the check is never read through the standard path.
		if (RepositoryPackage.eINSTANCE.getManagedItemHandle().isInstance(handle)) {
			IManagedItemHandle managedItemHandle = (IManagedItemHandle) handle;
			checkReadAccess(managedItemHandle);
			return super.readItem(handle, parameters);
		}
		throw new UnsupportedOperationException();
	}


	public IItemHandle updateItem(IItem item, Map<String,String[]> parameters)
			throws TeamRepositoryException
	{
		throw new UnsupportedOperationException();
	}
	
	
	public void deleteItem(IItemHandle handle, Map<String,String[]> parameters)
			throws TeamRepositoryException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Builds a ServerItemProvider from the current services, the request's repository URL and the
	 * authenticated contributor. It then fetches the managed item and passes it to the validator,
	 * and any exception from either step propagates out of readItem.
	 */
	private void checkReadAccess(IManagedItemHandle managedItemHandle) throws TeamRepositoryException {
		ServerItemProvider serverItemProvider =
				new ServerItemProvider(this, getService(IScmService.class),
						getService(IRepositoryItemService.class),
						getService(IServerQueryService.class),
						getService(IScmQueryService.class),
						getService(ITransactionService.class),
						getRequestRepositoryURL(),
						getAuthenticatedContributor());
		ManagedItem managedItem = (ManagedItem)
				serverItemProvider.fetchItem(managedItemHandle, null);
		IScmReadAccessValidator readAccessValidator = ReadAccessUtils
				.getFactory().getValidator(
						serverItemProvider);
		readAccessValidator.checkManagedItemReadAccess(managedItem);
	}


	
}
