package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataField;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseComponentOwnerQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Component convenience utilities.
 */
public class ComponentUtils {

	// fetches the component ids belonging to a component owner
	private static final IDataQuery COMPONENTS_BY_OWNER;
	static {
		// The query takes one UUID argument, the owner item id, and selects a single column, the
		// component item id.
		BaseComponentOwnerQueryModel.ComponentOwnerQueryModel model = BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT;
		COMPONENTS_BY_OWNER = IDataQuery.FACTORY.newInstance(model);
		COMPONENTS_BY_OWNER.select(model.component().itemId()).filter(
				model.owner().itemId()._eq(COMPONENTS_BY_OWNER.newUUIDArg()));
	}

	/**
	 * Returns a displayable tag for the component, falling back to its item id when the component cannot be
	 * fetched.
	 */
	public static String nameTag(IComponentHandle componentHandle, ScmTransactionContext rtc) {

		String binding = "";

		if (componentHandle instanceof Component) {
			binding = ((Component) componentHandle).getName();
		}

		// The fetched name always replaces the name carried by the handle. If the fetch throws
		// anything, the item id is used even when the handle carried a name.
		try {
			Component c = rtc.fetchLatest(componentHandle);
			binding = c.getName();
		} catch (Exception e) {
			// fall back to the item id when the component can't be fetched
			binding = componentHandle.getItemId().getUuidValue();
		}

		// The message key must take exactly one argument, the name or the item id.
		return NLS.bind(Messages.getString("ComponentUtils.1"), binding); //$NON-NLS-1$
	}

	public static void throwNotInWorkspaceException(IComponentHandle componentHandle, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		Component component = rtc.fetchLatest(componentHandle);

		ComponentNotInWorkspaceException tre = new ComponentNotInWorkspaceException(NLS.bind(Messages
				.getString("ComponentUtils.2"), nameTag(component, rtc))); //$NON-NLS-1$
		// Callers can read the fetched component back from the exception data.
		tre.setData(component);
		throw tre;
	}

	/**
	 * Creates a ComponentNotInWorkspaceException without throwing it.
	 * 
	 * @param componentHandle
	 * @param rtc
	 * @return the exception, with the fetched component set as its data
	 */
	public static ComponentNotInWorkspaceException newComponentNotInWorkspaceException(
			IComponentHandle componentHandle, ScmTransactionContext rtc) throws TeamRepositoryException {

		Component component = rtc.fetchLatest(componentHandle);

		ComponentNotInWorkspaceException tre = new ComponentNotInWorkspaceException(NLS.bind(Messages
				.getString("ComponentUtils.2"), nameTag(component, rtc))); //$NON-NLS-1$
		tre.setData(component);
		return tre;
	}

	/**
	 * Find the owner of the specified component.
	 * 
	 * @param componentHandle
	 * @param rtc
	 * @return the non-null ComponentOwnerHandle.
	 * @throws IllegalStateException
	 *             If the component has no owner.
	 */
	public static ComponentOwnerHandle findOwner(IComponentHandle componentHandle, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		// Owner modifications made in the current context are considered first.
		// Otherwise ask the cache to return the owner.
		Map<UUID, ComponentOwner> modifiedInTxn = (Map<UUID, ComponentOwner>) rtc.getModifiedItems(IItemType.IRegistry.INSTANCE
				.getItemType(ScmPackage.eINSTANCE.getComponentOwner().getName(), "com.ibm.team.scm")); //$NON-NLS-1$

		Iterator i = modifiedInTxn.values().iterator();
		while (i.hasNext()) {
			ComponentOwner owner = (ComponentOwner) i.next();
			// Null entries in the map of modified items are skipped.
			if (owner == null) {
				continue;
			}

			if (!componentHandle.getItemId().equals(owner.getComponent().getItemId())) {
				continue;
			}

			// modified in context => current active txn
			return owner;
		}

		IServerQueryService querySvc = rtc.service(IServerQueryService.class);

		IComponentMetadataProviderManagerService cmpms = rtc
				.service(IComponentMetadataProviderManagerService.class);

		IInternalTransactionService txnSvc = rtc
				.service(IInternalTransactionService.class);

		ITransactionService ptxnSvc = rtc.service(ITransactionService.class);

		ComponentOwnerHandle co = findOwner(componentHandle, querySvc, cmpms, txnSvc, ptxnSvc);

		if (co == null) {
			// null => no component owner; the fetch reports a missing component first
			rtc.fetchLatest(componentHandle);
			throw new IllegalStateException("Component has no owner : unexpected!"); //$NON-NLS-1$
		} else if (modifiedInTxn.containsKey(co.getItemId())) {
			// the owner modified in context no longer refers to this component
			rtc.fetchLatest(componentHandle);
			throw new IllegalStateException("Component has no owner : unexpected!"); //$NON-NLS-1$
		}
		return co;
	}

	/**
	 * @param ptxnSvc
	 *            transaction syhchronization service for the *parent* transaction
	 * @return null (no component owner) or a ComponentOwnerHandle.
	 * @throws TeamRepositoryException
	 */
	public static ComponentOwnerHandle findOwner(IComponentHandle componentHandle, IServerQueryService querySvc,
			IComponentMetadataProviderManagerService cmpms, IInternalTransactionService txnSvc,
			ITransactionService ptxnSvc) throws TeamRepositoryException {

		txnSvc.checkValidTransaction(6);

		ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) cmpms
				.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$

		ITransactionalCache<UUID, UUID, CacheQueryContext> cache = scmProvider.getComponentToComponentOwnerCache();

		// A cancelled lookup is retried with a new cache query. A settled result, a failure or an
		// interrupt always leaves the loop.
		while (true) {

			Future<UUID> f = cache.get(componentHandle.getItemId(), new CacheQueryContext(querySvc, ptxnSvc), txnSvc
					.getCurrentTransactionStatus());

			try {
				UUID ownerId = f.get();

				// A null owner id means the cache found no owner; the overload taking a
				// transaction context turns that into an exception.
				if (ownerId == null) {
					return null;
				}

				ComponentOwnerHandle coh = ScmFactory.eINSTANCE.createComponentOwnerHandle();
				coh.setItemId(ownerId);

				return coh;

			} catch (CancellationException e) {
				// The lookup task has been cancelled; retry the operation
				// knowing it will be recreated.
			} catch (ExecutionException e) {
				// Rethrow the cause of the failed lookup.
				Throwable cause = e.getCause();
				try {
					throw cause;
				} catch (TeamRepositoryException tre) {
					throw tre;
				} catch (RuntimeException re) {
					throw re;
				} catch (Error err) {
					throw err;
				} catch (Throwable t) {
					throw new UndeclaredThrowableException(t);
				}
			} catch (InterruptedException e) {
				throw new InternalRepositoryException(e);
			}
		}
	}

	/**
	 * Find owners for an array of components. The result has the same order as the input array.
	 * 
	 * @throws IllegalStateException
	 *             If a component has no owner.
	 */
	public static List<ComponentOwnerHandle> findOwners(IComponentHandle[] components, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		IInternalTransactionService txnSvc = rtc
				.service(IInternalTransactionService.class);
		txnSvc.checkValidTransaction(6);

		IComponentMetadataProviderManagerService cmpms = rtc
				.service(IComponentMetadataProviderManagerService.class);
		ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) cmpms
				.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
		ITransactionalCache<UUID, UUID, CacheQueryContext> cache = scmProvider.getComponentToComponentOwnerCache();

		// Get set of ids for unique components, and find owners for those components
		HashSet<UUID> ids = new HashSet<UUID>(components.length * 4 / 3);
		for (IComponentHandle c : components) {
			ids.add(c.getItemId());
		}

		IServerQueryService querySvc = rtc.service(IServerQueryService.class);
		ITransactionService ptxnSvc = rtc.service(ITransactionService.class);
		UUID ownerId;
		int expectedSize = ids.size();
		HashMap<UUID, UUID> ownersMap = new HashMap<UUID, UUID>(expectedSize * 4 / 3);
		HashSet<UUID> notFetched = new HashSet<UUID>(ids);

		// Owners being modified in this context take precedence over the owners found by the cache.
		Map<UUID, ComponentOwner> modifiedInContext = (Map<UUID, ComponentOwner>) rtc.getModifiedItems(IItemType.IRegistry.INSTANCE
				.getItemType(ScmPackage.eINSTANCE.getComponentOwner().getName(), "com.ibm.team.scm")); //$NON-NLS-1$

		// Repeats until every key has a settled result; only keys whose lookup was cancelled
		// survive into the next round, and a fresh cache query is issued for them.
		while (!notFetched.isEmpty()) {
			// The futures are paired with keys by walking both in step, so the cache must return
			// them in the iteration order of notFetched and with one future per key.
			List<Future<UUID>> results = cache.get(notFetched, new CacheQueryContext(querySvc, ptxnSvc), txnSvc
					.getCurrentTransactionStatus());
			Iterator<Future<UUID>> valueIt = results.iterator();
			Iterator<UUID> keyIt = notFetched.iterator();
			while (keyIt.hasNext()) {
				UUID key = keyIt.next();
				Future<UUID> value = valueIt.next();
				try {
					ownerId = value.get();
					// A cached owner that is modified in this context may no longer point at this
					// component, so it is not trusted here; the modified owners are applied after
					// the loop instead.
					if (ownerId != null && !modifiedInContext.containsKey(ownerId)) {
						ownersMap.put(key, ownerId);
					}

					// A settled key leaves notFetched even when it got no owner or its owner is
					// modified in this context. Such keys stay out of ownersMap unless the loop
					// over modified owners below adds them.
					keyIt.remove();
				} catch (CancellationException e) {
					// See findOwner; the key stays in notFetched and is retried
				} catch (ExecutionException e) {
					// Rethrowing the cause keeps a TeamRepositoryException, runtime exception or
					// error as its own type. Any other checked cause is wrapped, because this
					// method cannot declare it.
					Throwable cause = e.getCause();
					try {
						throw cause;
					} catch (TeamRepositoryException tre) {
						throw tre;
					} catch (RuntimeException re) {
						throw re;
					} catch (Error err) {
						throw err;
					} catch (Throwable t) {
						throw new UndeclaredThrowableException(t);
					}
				} catch (InterruptedException e) {
					throw new InternalRepositoryException(e);
				}
			}
		}

		// Modified owners are applied last so that they override any owner the cache returned for
		// the same component.
		for (ComponentOwner co : modifiedInContext.values()) {
			if (co == null)
				continue;
			if (ids.contains(co.getComponent().getItemId())) {
				ownersMap.put(co.getComponent().getItemId(), co.getItemId());
			}
		}

		// Every component must have an owner; the fetch reports a missing component first
		if (ownersMap.size() != expectedSize) {
			for (IComponentHandle cmp : components) {
				if (!ownersMap.containsKey(cmp.getItemId())) {
					rtc.fetchLatest(cmp);
					throw new IllegalStateException("Component has no owner : unexpected!"); //$NON-NLS-1$
				}
			}
			throw new IllegalStateException("Should never get here"); //$NON-NLS-1$
		}

		// Now that all the owners are found, put them all into the output in the same order as the
		// input array of components
		ArrayList<ComponentOwnerHandle> owners = new ArrayList<ComponentOwnerHandle>(components.length);
		ScmFactory f = ScmFactory.eINSTANCE;
		// Output order and length follow the input array, so duplicate handles get one owner
		// handle per occurrence.
		for (IComponentHandle cmp : components) {
			ownerId = ownersMap.get(cmp.getItemId());
			ComponentOwnerHandle h = f.createComponentOwnerHandle();
			h.setItemId(ownerId);
			owners.add(h);
		}
		return owners;
	}

	public static IAuditable getComponentOwner(IComponentHandle componentHandle, ScmTransactionContext rtc)
			throws TeamRepositoryException {

		// This overload throws when no owner is found.
		ComponentOwnerHandle o = findOwner(componentHandle, rtc);
		if (o == null) {
			return null;
		}
		ComponentOwner owner = (ComponentOwner) rtc.fetchLatest(o);
		return (IAuditable) rtc.fetchLatest(owner.getOwner());
	}

	public static List<IComponentHandle> findComponentsByOwner(UUID ownerItemId, IServerQueryService querySvc,
			ITransactionService txnSvc) throws TeamRepositoryException {

		txnSvc.checkValidTransaction(6);

		ArrayList<IComponentHandle> result = new ArrayList<IComponentHandle>();

		// The page is closed in the finally block below on every path, including the field-count
		// failure.
		IDataQueryResult page = querySvc.queryData(COMPONENTS_BY_OWNER, new Object[] { ownerItemId });

		try {
			List<IDataField> dataFields = page.getDataFields();
			// COMPONENTS_BY_OWNER selects exactly one field, so anything else means the query and
			// this reader disagree.
			if (dataFields.size() != 1) {
				throw new TeamRepositoryException(new IllegalStateException("Should not have more than one field")); //$NON-NLS-1$
			}

			IDataField dataField = dataFields.get(0);

			while (page.hasNext()) {
				IDataRow row = page.nextDataRow();

				UUID componentId = row.getUUID(dataField.getName());
				result.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null));
			}
			return result;
		} finally {
			page.close();
		}
	}

	public static void checkComponentName(final ScmTransactionContext rtc, final IComponentHandle componentUnderQuestion, String componentName) throws TeamRepositoryException {

		boolean check = rtc.service(IInternalScmService.class).encourageUniqueComponentNames();

		// Names are checked only when the service asks for unique component names; otherwise any
		// name is accepted.
		if (check) {
			ITransactionService txnSvc = rtc.service(ITransactionService.class);
			txnSvc.checkValidTransaction(6);
			IServerQueryService qSvc= rtc.service(IServerQueryService.class);
			
			BaseComponentQueryModel.ComponentQueryModel root= BaseComponentQueryModel.ComponentQueryModel.ROOT;
			IItemQuery query= IItemQuery.FACTORY.newInstance(root);
			query.filter(root.name()._eq(query.newStringArg()));
			// Only whether a match exists matters, so a single row is enough.
			query.setResultLimit(1);

			IItemQueryResult page= qSvc.queryItems(query, new String [] {componentName});
			try {
				// Any component with this name counts as a match, and it raises a
				// PropertyConstraintException.
				if (page.hasNext()) {
					throw new PropertyConstraintException(Messages.getString("ComponentUtils.Duplicate_name")); //$NON-NLS-1$
				}
			} finally {
				page.close();
			}
		}
	}
}
