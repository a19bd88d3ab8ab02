/*
 * Wraps a delegate mediator service so that saving or importing an item first checks that the
 * item's id is not in the repository's deleted-items table. The constructor builds a one-parameter
 * existence query from the schema metadata. makeSureNotDeleted puts that check inside a row and
 * hands the row to the row receiver. A deleted id surfaces as StaleDataException and a failed
 * lookup as InternalRepositoryException, both before the delegate is called. isDeleted runs the
 * same query and returns the answer directly.
 */
package com.ibm.team.scm.service.internal.db.metadata.repositoryprogressmonitor;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryProgressMonitorMediatorService extends MediatorServiceDelegator implements IRepositoryProgressMonitorMediatorService {

	// Used for checking whether an item has been deleted
	final String DELETED_QUERY;

	/**
	 * Dependencies passed to the row receiver locator in makeSureNotDeleted; taken from the
	 * metadata service once, at construction.
	 */
	final MediatorDependencies mediatorDeps;

	public RepositoryProgressMonitorMediatorService(IComponentMetadataProviderManagerService cmpms, IMediatorService realSvc)
			throws TeamRepositoryException {
		super(realSvc);

		// Table and column names are resolved through the schema, and the table name is qualified
		// by the database provider, so the query uses the database's actual names.
		Schema repo = cmpms.getSchema("com.ibm.team.repository");
		Table deleted_items = repo.getTable("DELETED_ITEMS");

		String itemid = deleted_items.getColumnName("ITEM_UUID");

		// Selects a constant, so only whether a row exists matters: any match means the id was
		// recorded as deleted.
		DELETED_QUERY = new StringBuilder().append("select 1 from ").append(cmpms.getDbProvider().getQualifiedName(deleted_items)).append(" where ")
				.append(itemid).append(" = ?").toString();

		mediatorDeps = cmpms.getMediatorDependencies();
	}

	/**
	 * Used to ensure that the given item has not already been deleted.
	 * 
	 * @param conn
	 * @param itemHandle
	 * @throws TeamRepositoryException
	 */
	private void makeSureNotDeleted(final Connection conn, final ItemHandle itemHandle) throws TeamRepositoryException {
		IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, mediatorDeps);
		// The anonymous row carries the check: skipRow runs the query once and keeps the outcome
		// in checked and ex, so repeated calls give the same answer without querying again.
		AbstractRow lastDeleted = new AbstractRow(itemHandle) {

			boolean checked;

			TeamRepositoryException ex;

			private InternalRepositoryException createIRE(Throwable t) {
				InternalRepositoryException ire = new InternalRepositoryException(t.getMessage(), t);
				ire.setData(itemHandle);
				return ire;
			}

			@Override
			public boolean skipRow() {
				// After the first call: no recorded exception means the item is live and the row
				// stays skipped; a recorded exception keeps the row unskipped so that
				// setParameters can throw it.
				if (checked) {
					if (ex == null) {
						return true;
					}
					return false;
				}
				UUID itemId = itemHandle.getItemId();
				boolean deleted;
				try {
					// Set before the query so that a failing lookup also counts as checked and is
					// not retried.
					checked = true;
					deleted = internalIsDeleted(conn, itemId);
				} catch (Throwable t) {
					// Any failure, including SQLException, becomes an InternalRepositoryException
					// carrying the item handle.
					ex = createIRE(t);
					ex.fillInStackTrace();
					return false;
				}
				if (deleted) {
					// A deleted id is reported as stale data, with the handle attached so the
					// caller can tell which item was refused.
					ex = new StaleDataException();
					ex.setData(itemHandle);
					ex.fillInStackTrace();
					return false;
				}
				return true;
			}

			@Override
			public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
				// skipRow returns false only when it has recorded an exception, so reaching
				// parameter binding is where that exception is raised to the caller.
				if (ex != null) {
					throw ex;
				}
				throw new IllegalStateException();
			}

			@Override
			public boolean doNotBatch() {
				return true;
			}

			@Override
			public String getSQL() {
				return DELETED_QUERY;
			}

		};
		// Hands the row to the receiver as a delete; whether anything is thrown depends on the
		// skipRow and setParameters logic above.
		receiver.receiveDelete(lastDeleted, 0, false);

	}

	@Override
	public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {
		// The check runs before the delegate, so a deleted item is refused before anything is
		// written.
		makeSureNotDeleted(conn, anItem);
		super.saveNew(conn, anItem);
	}

	@Override
	public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
		// Only the first element's id is checked; an empty list skips the check and goes straight
		// to the delegate.
		if (!statesOfNewItem.isEmpty()) {
			makeSureNotDeleted(conn, statesOfNewItem.get(0));
		}
		super.saveNew(conn, statesOfNewItem);
	}

	@Override
	public void importItem(Connection connection, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
		makeSureNotDeleted(connection, item);
		super.importItem(connection, item, itemStatus);
	}

	@Override
	public boolean isDeleted(Connection c, UUID itemid) throws TeamRepositoryException {
		try {
			// Unlike makeSureNotDeleted, this returns the answer instead of throwing on a deleted
			// id; SQL errors are logged inside and rewrapped here.
			return internalIsDeleted(c, itemid);
		} catch (SQLException e) {
			throw new InternalRepositoryException(e);
		}
	}

	private boolean internalIsDeleted(Connection c, UUID itemid) throws SQLException {
		try {
			PreparedStatement ps = c.prepareStatement(DELETED_QUERY);
			try {
				ps.setString(1, itemid.getUuidValue());
				// Passes log=false because the outer catch already logs, so each SQL error is
				// logged once.
				return internalIsDeleted(ps, false);
			} finally {
				// Close failures are ignored so they cannot hide the query result or the original
				// exception.
				try {
					ps.close();
				} catch (Throwable e) {
				}				
			}
		} catch (SQLException sqle) {
			Singleton.logger.error(LogMessageUtil.getSQLEMessage(), sqle);
			throw sqle;
		}
	}

	private boolean internalIsDeleted(PreparedStatement ps, boolean log) throws SQLException {
		try {
			ResultSet rs = ps.executeQuery();
			try {
				// True when at least one row exists, which is all the constant select can report.
				return rs.next();
			} finally {
				try {
					rs.close();
				} catch (Throwable e) {					
				}	
			}
		} catch (SQLException e) {
			if (log)
				Singleton.logger.error(LogMessageUtil.getSQLEMessage(), e);
			throw e;
		}

	}

	/**
	 * Holder class: the logger is created when this nested class is first used, that is, on the
	 * first logged SQL error.
	 */
	private static class Singleton {
		public static final Log logger = LogFactory.getLog(RepositoryProgressMonitorMediatorService.class);

	}


}
