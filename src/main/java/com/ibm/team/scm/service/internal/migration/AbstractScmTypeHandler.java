/*
 * Base for SCM migration handlers that sends statistics, deferral, item fetching and handler
 * lookup to one shared ScmHistoryMigrationHelper. The helper comes from the service-provider
 * constructor or from setHelper; otherwise it is looked up from IInternalScmMigrationService on
 * first use. Before the transaction completes, onPreTransactionComplete drains the helper's
 * deferred handles. It fetches them in batches and gives each item to the handler found for its
 * class, asking again until the helper returns an empty list. Pending updates are then saved.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractNewTypeHandler;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;

import java.util.List;

/**
 *
 * This class delegates NewTypeVisitor operations to the migration helper class
 *
 */
public abstract class AbstractScmTypeHandler<T extends IItem>
	extends AbstractNewTypeHandler<T>
{
	static final String STATS_MIGRATION_SERVICE = "INewTypeMigrationService"; //$NON-NLS-1$

	static final String STATS_MIGRATION_TABLE = "SCM Migration Table"; //$NON-NLS-1$

	/**
	 * Null after the no-argument constructor until setHelper or getHelper fills it.
	 */
	private ScmHistoryMigrationHelper helper;

	public AbstractScmTypeHandler()
	{
		super();
	}

	public AbstractScmTypeHandler(IAbstractScmService serviceProvider) throws TeamRepositoryException
	{
		super();

		helper = new ScmHistoryMigrationHelper(serviceProvider);
	}

	/**
	 * @param helper
	 */
	public void setHelper(ScmHistoryMigrationHelper helper)
	{
		this.helper = helper;
	}

	/**
	 * @return helper helper class
	 * @throws TeamRepositoryException
	 */
	public ScmHistoryMigrationHelper getHelper() throws TeamRepositoryException
	{
		// Lazy lookup: if the migration service also has no helper, an IllegalStateException is
		// thrown, so callers never get null back.
		if (helper == null)
		{
			IInternalScmMigrationService migrationService = getService(IInternalScmMigrationService.class);
			helper = migrationService.getHelper();
			if (helper == null)
			{
				throw new IllegalStateException();
			}
		}

		return helper;
	}

	/**
	 * @param kind
	 * @throws TeamRepositoryException
	 */
	protected void statsDone(String kind) throws TeamRepositoryException
	{
		getHelper().statsDone(kind);
	}

	/**
	 * @param kind
	 * @throws TeamRepositoryException
	 */
	protected void statsCount(String kind) throws TeamRepositoryException
	{
		getHelper().statsCount(kind);
	}

	/**
	 * @return display line string
	 * @throws TeamRepositoryException
	 */
	protected String statsGetDisplayLine() throws TeamRepositoryException
	{
		return getHelper().statsGetDisplayLine();
	}

	@Override
	public void onPreTransactionComplete() throws TeamRepositoryException
	{
		statsDone(STATS_MIGRATION_SERVICE);

		int max;
		int top;
		List<IItemHandle> toProcess = getHelper().handleDeferred();
		// Handling a deferred item can defer more items, so the helper is asked again after each
		// pass and the loop ends only when it returns an empty list.
		while (toProcess.size() > 0)
		{
			max = toProcess.size();
			// process deferred handles in batches of 2048
			for (int i = 0; i < max; i = top)
			{
				// Example: 5000 handles give the batches [0,2048), [2048,4096) and [4096,5000).
				top = Math.min(max, i + 2048);
				List<IItemHandle> subList = toProcess.subList(i, top);
				IItemHandle[] handles = subList.toArray(new IItemHandle[top - i]);
				@SuppressWarnings("unchecked")
				IItem[] items = fetchItems(handles);
				for (int j = 0; j < handles.length; ++j)
				{
					IItem item = items[j];
					// Relies on fetchItems returning an array aligned with handles; a missing item
					// falls back to any full state the handle already carries.
					if (item == null && handles[j].hasFullState())
					{
						item = handles[j].getFullState();
					} // if

					// The unfound item is deferred against a handle of its own type that uses the
					// corrupted-item sentinel id, so it is recorded rather than silently dropped.
					if (item == null)
					{
						// could not find a live object for this deferred handle
						//
						defer(handles[j],
							  handles[j].getItemType().createItemHandle(ScmHistoryMigrationHelper.CORRUPTED_ITEM_SENTINEL, null));
						continue;
					}

					@SuppressWarnings("unchecked")
					INewTypeHandler handler = getHandler(item.getClass());

					// Deferred items are handled with isCurrentState false.
					handler.handle(item, getMigratingFromVersion(), false);
				} // for
			} // for
			toProcess.clear();
			toProcess = getHelper().handleDeferred();
		} // while

		// Runs only after no deferred work is left, so updates made while handling deferred items
		// are included.
		getHelper().saveUpdates();
	}

	protected void processed(IItem item) throws TeamRepositoryException
	{
		getHelper().processedItem(item);
	}

	protected void defer(IItemHandle itemHandle, IItemHandle required) throws TeamRepositoryException
	{
		getHelper().deferItem(itemHandle, required);
	}

	@SuppressWarnings("unchecked")
	protected INewTypeHandler getHandler(Class clazz) throws TeamRepositoryException
	{
		// The helper's registered handler wins. Otherwise this handler is used when its old item
		// class is a supertype of clazz, and any other class raises IllegalStateException.
		INewTypeHandler handler = getHelper().getTypeHandler(clazz);
		if (handler != null)
		{
			return handler;
		} // if

		Class myHandledClass = getOldItemClass();
		if (myHandledClass != null && myHandledClass.isAssignableFrom(clazz))
		{
			return this;
		} // if

		throw new IllegalStateException();
	}

	protected IItem fetchItem(IItemHandle itemHandle) throws TeamRepositoryException
	{
		return getHelper().fetchItem(itemHandle);
	}

	@SuppressWarnings("unchecked")
	protected IItem[] fetchItems(IItemHandle[] itemHandles) throws TeamRepositoryException
	{
		return getHelper().fetchItems(itemHandles);
	}

	public HistoryMigrationMediator.MigrationInfo getMigrationInfo(IComponentHandle component)
	throws TeamRepositoryException
	{
		return getHelper().getMigrationInfo(component);
	}

}
