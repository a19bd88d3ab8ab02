/*
 * Stores and looks up version identifiers for versionable item states. Each row in the scm
 * VERSION_IDENTIFIERS table links an item id and a state id to a version string and to the
 * repository that assigned it, and a LARGEST_VERSION_NUMBER row per item records the latest number
 * written. The constructor resolves table and column names from the schemas once and formats every
 * SQL string, so every other method depends on it having run. Reads run directly on the caller's
 * connection through QueryByBlocksFactory or StatementHandler, and most writes are handed to an
 * IRowReceiver as AbstractRow objects. The class also back-fills numbers for states that lack one,
 * pages item ids by type to export identifier records, and imports records while caching the state
 * ids of the last item seen.
 */
package com.ibm.team.scm.service.internal.db.metadata.identifiers;

import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Messages;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.AbstractQueryResultQueue;
import com.ibm.team.scm.service.internal.IQueryResultQueue;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.VersionIdMigrationUtils;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.MediatorUtil;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.replication.VersionableIdentifierWrapper;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class VersionIdentifierMediator {

	private static final Log logger = LogFactory.getLog(VersionIdentifierMediator.class);

	/**
	 * All SQL strings below are final and set only in the constructor, from names resolved through
	 * the schema, so a renamed table or column is picked up there rather than in the query text.
	 */
	private final String INSERT_VERSION_IDENTIFIER_RECORD;
	private final String UPDATE_VERSION_IDENTIFIER_RECORD;
	private final String QUERY_FOR_VERSIONABLE_IDENTIFIER_BY_STATE_ID;
	/**
	 * Ends with an open IN and no value list; getVersionableIdentifiers passes it to
	 * QueryByBlocksFactory.exec together with the state ids as the block argument.
	 */
	private final String QUERY_FOR_VERSIONABLE_IDENTIFIERS_BY_STATE_IDS;
	private final String QUERY_BY_ITEM_AND_VERSION_AND_REPOSITORY_ID;
	private final String QUERY_FOR_STATES_BY_ITEM_AND_VERSION_ID;
	private final String QUERY_VERSION_IDENTIFIER_BY_ITEM_ID;
	private final String QUERY_VERSION_IDENTIFIER_COUNTS_BY_ITEM_ID;
	private final String QUERY_LARGEST_VERSION_NUMBER_BY_ITEM_ID;
	private final String INSERT_LARGEST_VERSION_RECORD;
	private final String UPDATE_LARGEST_VERSION_RECORD;
	/**
	 * Stored when a largest-version row is first created and always written for remote objects;
	 * getLargestVersionNumber treats this value as unknown and falls back to a full scan.
	 */
	private final String LARGEST_VERSION_INIT_VALUE = "0";
	private final String QUERY_VERSIONABLE_STATES_COUNTS_BY_ITEM_ID;

	private final String QUERY_VERSIONABLE_STATES_BY_ITEM_ID;

	/**
	 * This query and the next page item ids by keyset. The first block has no lower bound, and
	 * later blocks bind the last id read and fetch only greater ids. Both sort ascending on the
	 * same column, so each block continues where the previous one stopped.
	 */
	private final String QUERY_ITEM_IDS_BY_DBID_TYPE_FIRST;
	private final String QUERY_ITEM_IDS_BY_DBID_TYPE;
	/**
	 * cmpms supplies the provider, the schemas and the mediator dependencies used to locate a row
	 * receiver at each write.
	 */
	private IComponentMetadataProviderManagerService cmpms;
	private final IDbProvider dbProvider;

	/**
	 * Static, so setting it through any instance affects every instance; when true,
	 * assignVersionIdentifier returns before writing anything.
	 */
	private static boolean disableVersionAssignment = false;

	/**
	 * Cache for isLocalObject: the id of the last item looked up during import, paired with the
	 * set of that item's state ids from ITEM_STATES.
	 */
	private UUID importItemIdCache = null;
	private Set<UUID> importStateIdCache = new HashSet<UUID>();

	public VersionIdentifierMediator(IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException {
		this.cmpms = cmpms;
		dbProvider = cmpms.getDbProvider();
		Schema schema = cmpms.getSchema("com.ibm.team.scm");
		Table table = schema.getTable("VERSION_IDENTIFIERS");

		String itemIdCol = table.getColumnName("ITEM_ID");
		String itemStateIdCol = table.getColumnName("ITEM_STATE_ID");
		String versionIdCol = table.getColumnName("VERSION_ID");
		String repositoryIdCol = table.getColumnName("REPOSITORY_ID");
		String tableName = table.getQualifiedName();

		// Parameter order is item, state, version, repository; every insert row below binds
		// positions 1 to 4 in that order.
		String insertStatement = "INSERT INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)";
		INSERT_VERSION_IDENTIFIER_RECORD = String.format(insertStatement, tableName, itemIdCol, itemStateIdCol, versionIdCol, repositoryIdCol);

		// SET binds version then repository, and WHERE binds item then state, which is the order
		// updateVersion uses.
		String updateStatement = "UPDATE %s SET %s = ?, %s = ? WHERE %s = ? and %s =?";
		UPDATE_VERSION_IDENTIFIER_RECORD = String.format(updateStatement, tableName, versionIdCol, repositoryIdCol, itemIdCol, itemStateIdCol);

		String queryVersionIdentifierStatement = "SELECT %s, %s FROM %s WHERE %s = ?";
		QUERY_FOR_VERSIONABLE_IDENTIFIER_BY_STATE_ID = String.format(queryVersionIdentifierStatement, versionIdCol, repositoryIdCol, tableName, itemStateIdCol);

		String queryVersionIdentifiersStatement = "SELECT %s, %s, %s FROM %s WHERE %s IN ";
		QUERY_FOR_VERSIONABLE_IDENTIFIERS_BY_STATE_IDS = String.format(queryVersionIdentifiersStatement, versionIdCol,
				repositoryIdCol, itemStateIdCol, tableName, itemStateIdCol);

		// Returns a state only when item, version and repository all match; used to test whether a
		// version number is already taken in one repository.
		String queryThreeParametersStatement = "SELECT %s FROM %s WHERE %s = ? AND %s = ? AND %s = ?";
		QUERY_BY_ITEM_AND_VERSION_AND_REPOSITORY_ID = String.format(queryThreeParametersStatement, itemStateIdCol, tableName, itemIdCol, versionIdCol,
				repositoryIdCol);

		// Like the query above but without the repository, so it can match states assigned by
		// several repositories.
		String queryTwoParametersStatement = "SELECT %s FROM %s WHERE %s = ? AND %s = ?";
		QUERY_FOR_STATES_BY_ITEM_AND_VERSION_ID = String.format(queryTwoParametersStatement, itemStateIdCol, tableName, itemIdCol, versionIdCol);

		// Column order is version, state, repository; getLargestVersionNumber reads column 1,
		// getAssignedVersionNumbers reads columns 2 and 1, and exportVersionIds reads all three.
		String queryAllVersionNumbersStatement = "SELECT %s, %s, %s FROM %s WHERE %s = ?";
		QUERY_VERSION_IDENTIFIER_BY_ITEM_ID = String.format(queryAllVersionNumbersStatement, versionIdCol, itemStateIdCol, repositoryIdCol, tableName,
				itemIdCol);

		// Counts identifier rows for an item; assignVersionIdForExistObjects compares this with
		// the item's state count.
		String queryAllVersionNumberCountsStatement = "SELECT COUNT(*) FROM %s WHERE %s = ?";
		QUERY_VERSION_IDENTIFIER_COUNTS_BY_ITEM_ID = String.format(queryAllVersionNumberCountsStatement, tableName, itemIdCol);

		Table lvnTable = schema.getTable("LARGEST_VERSION_NUMBER");
		String lvnItemIdCol = lvnTable.getColumnName("ITEM_ID");
		String lvnLargestVersionCol = lvnTable.getColumnName("LARGEST_VERSION");
		String lvnTableName = lvnTable.getQualifiedName();

		String queryLargestVersionStatement = "SELECT %s FROM %s WHERE %s = ?";
		QUERY_LARGEST_VERSION_NUMBER_BY_ITEM_ID = String.format(queryLargestVersionStatement, lvnLargestVersionCol, lvnTableName, lvnItemIdCol);

		String insertLargestVersionStatement = "INSERT INTO %s (%s, %s) VALUES (?, ?)";
		INSERT_LARGEST_VERSION_RECORD = String.format(insertLargestVersionStatement, lvnTableName, lvnItemIdCol, lvnLargestVersionCol);

		String updateLargestVersionStatement = "UPDATE %s SET %s = ? WHERE %s = ?";
		UPDATE_LARGEST_VERSION_RECORD = String.format(updateLargestVersionStatement, lvnTableName, lvnLargestVersionCol, lvnItemIdCol);

		// The item-state queries read the repository's ITEM_STATES table, so they count and list
		// every stored state of the item, whether or not it has an identifier.
		Schema repositorySchema =  cmpms.getSchema("com.ibm.team.repository");
	    Table isTable = repositorySchema.getTable("ITEM_STATES");
		String istItemIdCol = isTable.getColumnName("ITEM_UUID");
		String isTableName = isTable.getQualifiedName();

		String queryVersionableStatesCountsStatement = "SELECT COUNT(*) FROM %s WHERE %s = ?";
		QUERY_VERSIONABLE_STATES_COUNTS_BY_ITEM_ID = String.format(queryVersionableStatesCountsStatement, isTableName, istItemIdCol);

		String istStateIdCol = isTable.getColumnName("KEY_UUID");
		String istModifyTimeCol = isTable.getColumnName("MODIFIED");
		// Sorting by MODIFIED ascending makes back-filled numbers follow the order in which states
		// were saved.
		String queryVersionableStatesStatement =  "SELECT %s, %s FROM %s WHERE %s = ? ORDER BY %s ASC";
		QUERY_VERSIONABLE_STATES_BY_ITEM_ID = String.format(queryVersionableStatesStatement, istStateIdCol, istModifyTimeCol, isTableName, istItemIdCol, istModifyTimeCol);


		String istDBIDTypeCol = isTable.getColumnName("ITEM_TYPE_DBID");
		String queryItemIdsByItemTypeStatementFirst = "SELECT DISTINCT %s FROM %s WHERE %s = ? ORDER BY %s ASC";
		QUERY_ITEM_IDS_BY_DBID_TYPE_FIRST = String.format(queryItemIdsByItemTypeStatementFirst, istItemIdCol, isTableName, istDBIDTypeCol, istItemIdCol);
		String queryItemIdsByItemTypeStatement = "SELECT DISTINCT %s FROM %s WHERE %s = ? AND %s > ? ORDER BY %s ASC";
		QUERY_ITEM_IDS_BY_DBID_TYPE = String.format(queryItemIdsByItemTypeStatement, istItemIdCol, isTableName, istDBIDTypeCol, istItemIdCol, istItemIdCol);
	}

	/**
	 * Version strings pass through the provider's input conversion before being written or used as
	 * query parameters, and through its output conversion after being read. Keep the two paired so
	 * that stored and compared values match.
	 */
	private String convertInputString(String string) {
		return dbProvider.convertInputStringData(string);
	}

	private String convertOutputString(String string) {
		return dbProvider.convertOutputStringData(string);
	}

	/**
	 * Returns the state that holds this version in this repository, or null when none does; if
	 * several rows match, only the first row read is used.
	 */
	public UUID getState(Connection connection, UUID itemId, String versionId, UUID repositoryId) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemId);
		Assert.isNotNull(versionId);
		Assert.isNotNull(repositoryId);

		return getUUIDResult(connection, QUERY_BY_ITEM_AND_VERSION_AND_REPOSITORY_ID, new Object[] { itemId.getUuidValue(),
				convertInputString(versionId), repositoryId.getUuidValue() });
	}

	/**
	 * Returns every state of the item that holds this version in any repository, or an empty array
	 * when there are none.
	 */
	public UUID[] getStates(Connection connection, UUID itemId, String versionId) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemId);
		Assert.isNotNull(versionId);

		return getUUIDResults(connection, QUERY_FOR_STATES_BY_ITEM_AND_VERSION_ID, new Object[] { itemId.getUuidValue(),
				convertInputString(versionId) });
	}

	/**
	 * Returns null when the state has no identifier row.
	 */
	public IVersionableIdentifier getVersionableIdentifier(Connection connection, UUID itemStateId) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemStateId);

		return getVersionableIdentifier(connection, QUERY_FOR_VERSIONABLE_IDENTIFIER_BY_STATE_ID, new Object[] { itemStateId.getUuidValue() });
	}

	/**
	 * Produces the raw UUID strings used as the IN values; a null element would fail here, which
	 * the caller's assertions prevent.
	 */
	private Object[] toStrings(UUID[] stateIds) {
		Object[] result = new Object[stateIds.length];
		int i = 0;
		for (UUID id : stateIds) {
			result[i++] = id.getUuidValue();
		}
		return result;
	}

	/**
	 * The result is index-aligned with the input: each slot gets the identifier of that state id,
	 * or null when it has none. Example: input [A, B, A] with a row only for A yields [idA, null,
	 * idA].
	 */
	public IVersionableIdentifier[] getVersionableIdentifiers(Connection connection, UUID[] itemStateIds) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemStateIds);
		for (UUID itemStateId : itemStateIds) {
			Assert.isNotNull(itemStateId);
		}
		// An empty input returns at once, so no query with an empty IN list is built.
		if (itemStateIds.length == 0) {
			return new IVersionableIdentifier[0];
		}

		VersionableIdentifier[] identifiers = new VersionableIdentifier[itemStateIds.length];

		ResultSet rs = null;
		try {
			rs = QueryByBlocksFactory.exec(connection, QUERY_FOR_VERSIONABLE_IDENTIFIERS_BY_STATE_IDS, null, toStrings(itemStateIds), null);
			// Keyed by the state id string exactly as the database returns it, then looked up with
			// getUuidValue of each input, so both must use the same text form. If a state had
			// several rows, the last one read wins.
			Map<String, VersionableIdentifier> map = new HashMap<String, VersionableIdentifier>();
			while (rs.next()) {
				String versionNumber = convertOutputString(rs.getString(1));
				String repoId = rs.getString(2);
				String stateId = rs.getString(3);
				VersionableIdentifier identifier = VersionableIdentifierUtil.createVersionIdentifier(versionNumber, UUID.valueOf(repoId));
				map.put(stateId, identifier);
			}
			// Matches by key rather than by row order, since the IN query has no ORDER BY and
			// omits states without a record.
			for (int i = 0; i < itemStateIds.length; i++) {
				identifiers[i] = map.get(itemStateIds[i].getUuidValue());
			}
			rs.close();
			rs = null;

			return identifiers;
		} catch (IllegalArgumentException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} catch (SQLException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} finally {
			// rs is nulled after a normal close, so this close only runs when an exception left it
			// open.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
	}

	/**
	 * Makes three writes in order: the identifier row through the row receiver, then a seed
	 * largest-version row inserted directly on the connection if none exists, then an update of
	 * that row through the receiver. The seed must come first because the update's validation
	 * requires exactly one row to change.
	 */
	public void assignVersionIdentifier(Connection connection, final UUID itemId, final UUID itemStateId, final String versionId, final UUID repositoryId,
			final boolean isRemoteObject, final boolean ignoreDuplicateKeyErrors) throws TeamRepositoryException {
		Assert.isNotNull(itemId);
		Assert.isNotNull(itemStateId);
		Assert.isNotNull(versionId);
		Assert.isNotNull(repositoryId);

		// The assertions above run first, so null arguments fail even while assignment is
		// disabled.
		if (disableVersionAssignment)
			return;
		IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
		receiver.receiveInsert(new AbstractRow((ItemHandle) null) {

			@Override
			public String getSQL() {
				return INSERT_VERSION_IDENTIFIER_RECORD;
			}

			@Override
			public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
				setUUID(ps, "itemId", 1, itemId);
				setUUID(ps, "itemStateId", 2, itemStateId);
				setString(ps, "versionId", 3, convertInputString(versionId));
				setUUID(ps, "repositoryId", 4, repositoryId);
			}

			@Override
			public void validateResult(int result) throws TeamRepositoryException {
				if (result != 1) {
					throw new InternalRepositoryException("Expected 1 row to be inserted");
				}
			}

			@Override
			public void handleExecuteException(SQLException ex, IRowReceiver reciever) throws TeamRepositoryException {
				// When duplicate keys are tolerated, walks the chain of SQLExceptions through
				// getNextException and swallows the failure if any of the first ten is a
				// duplicate-key error. Anything else, including a match deeper than ten links,
				// goes to the default handling. Example: a chain of three whose second link is a
				// duplicate key returns quietly.
				if (ignoreDuplicateKeyErrors) {
					int sanityCheck = 0;
					SQLException exception = ex;
					while ((exception != null) && (sanityCheck < 10)) {
						if (DBProviderUtil.isDuplicateKeyError(cmpms.getDbProvider(), exception)) {
							return;
						}
						sanityCheck++;
						exception = exception.getNextException();
					}
				}
				super.handleExecuteException(ex, reciever);
			}

			@Override
			public boolean doNotBatch() {
				return ignoreDuplicateKeyErrors;
			}

		});

		// Make sure a largest version row exists before it is updated
		String largestVersion = getLargestVersionFromLargestVersionTable(connection, itemId);
		// Null means the item has no row yet; it is created with "0" so the update below has a row
		// to change. A failure here is reported with the insert SQL as the message.
		if (largestVersion == null) {
			PreparedStatement ps = null;
			try {
				ps = connection.prepareStatement(INSERT_LARGEST_VERSION_RECORD);
				ps.setString(1, itemId.getUuidValue());
				ps.setString(2, LARGEST_VERSION_INIT_VALUE);
				ps.executeUpdate();
				ps.close();
				ps = null;
			} catch (SQLException e) {
				throw new TeamRepositoryException(INSERT_LARGEST_VERSION_RECORD, e);
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						logger.error(LogMessageUtil.getSQLEMessage(), e);
					}
				}
			}
		}

		receiver.receiveUpdate(new AbstractRow((ItemHandle)null) {

			@Override
			public String getSQL() throws TeamRepositoryException {
				return UPDATE_LARGEST_VERSION_RECORD;
			}

			@Override
			public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
				// Remote objects reset the value to "0", which makes the next
				// getLargestVersionNumber scan instead of trusting it. Local objects store the
				// given versionId as is, with no comparison against the current value.
				if (isRemoteObject) {
					setString(ps, "largestVersionId", 1, LARGEST_VERSION_INIT_VALUE);
				} else {
					setString(ps, "largestVersionId", 1, versionId);
				}
				setUUID(ps, "itemId", 2, itemId);
			}

			@Override
			public void validateResult(int result) throws TeamRepositoryException {
				// Exactly one row must change; the seed step above is what provides that row when
				// the item had none.
				if (result != 1) {
					throw new InternalRepositoryException("Expected 1 row to be updated");
				}
			}
		});

	}

	/**
	 * Returns the stored text of the first matching row, or null, without output conversion, so it
	 * is compared and parsed as stored.
	 */
	private String getLargestVersionFromLargestVersionTable(Connection connection, UUID itemId)
			throws TeamRepositoryException {
		return getRawStringResult(connection, QUERY_LARGEST_VERSION_NUMBER_BY_ITEM_ID, new Object[] { itemId.getUuidValue() });
	}

	/**
	 * Takes one of three paths. With no largest-version row, it returns the item's state count
	 * from ITEM_STATES. With a numeric stored value n other than "0", it returns n if version n+1
	 * is not held in this repository. Otherwise it scans all identifier rows of the item and
	 * returns the largest numeric version, or 0 if none. Example: stored "5" with no "6" here
	 * gives 5; if "6" exists, the scan runs.
	 */
	public int getLargestVersionNumber(Connection connection, UUID itemId, UUID repositoryId) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemId);
		Assert.isNotNull(repositoryId);

		String result = getLargestVersionFromLargestVersionTable(connection, itemId);
		if (result == null) {
			return getStateCounts(connection, itemId);
		}
		if (!result.equals(LARGEST_VERSION_INIT_VALUE)) {
			// Integer.parseInt throws NumberFormatException on a non-numeric stored value, and
			// that case falls through to the full scan.
			try {
				int next = Integer.parseInt(result) + 1;
				if (getState(connection, itemId, Integer.toString(next), repositoryId) == null) {
					return Integer.parseInt(result);
				}
			} catch (NumberFormatException e) {
				// non-numeric stored value, scan instead
			}
		}
		// Otherwise scan all assigned version identifiers for the largest number
		ResultSet rs = null;
		// Starting at 0 means an item whose identifiers are all non-numeric reports 0.
		try {
			int largestVersionNumber = 0;
			// The query filters only by item, so rows from every repository are scanned and
			// repositoryId plays no part here.
			rs = QueryByBlocksFactory.exec(connection, QUERY_VERSION_IDENTIFIER_BY_ITEM_ID, new Object[] { itemId.getUuidValue() }, null, "");

			while (rs.next()) {
				// Converted back from the provider's stored form before parsing.
				result = convertOutputString(rs.getString(1));
				try {
					int versionNumber = Integer.parseInt(result);
					if (versionNumber > largestVersionNumber) {
						largestVersionNumber = versionNumber;
					}
				} catch (NumberFormatException e) {
					// ignore non-numeric version identifiers
				}
			}
			rs.close();
			rs = null;
			return largestVersionNumber;
		} catch (IllegalArgumentException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} catch (SQLException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
	}

	/**
	 * Counts the item's rows in ITEM_STATES; the count is not limited to states that already have
	 * an identifier.
	 */
	private int getStateCounts(Connection connection, UUID itemId) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemId);
		return getIntResult(connection, QUERY_VERSIONABLE_STATES_COUNTS_BY_ITEM_ID, new Object[] { itemId.getUuidValue() });
	}

	/**
	 * Reads only the first row; returns null when the query returns nothing.
	 */
	private UUID getUUIDResult(Connection connection, String sqlStatement, Object[] parameters) throws TeamRepositoryException {
		String result = getRawStringResult(connection, sqlStatement, parameters);
		return (result == null ? null : UUID.valueOf(result));
	}

	/**
	 * Binds each parameter positionally with setObject and parses the first column of every row as
	 * a UUID; returns an empty array when no rows match.
	 */
	private UUID[] getUUIDResults(Connection connection, String sqlStatement, final Object[] parameters) throws TeamRepositoryException {
		StatementHandler<UUID[]> handler = new StatementHandler<UUID[]>(sqlStatement) {

			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				for (int i = 0; i < parameters.length; i++) {
					statement.setObject(i + 1, parameters[i]);
				}
			}

			@Override
			public UUID[] processResultSet(ResultSet resultSet) throws SQLException {
				List<UUID> result = new ArrayList<UUID>();
				while (resultSet.next()) {
					result.add(UUID.valueOf(resultSet.getString(1)));
				}
				return result.toArray(new UUID[result.size()]);
			}
		};
		return handler.runWithConnection(connection);
	}

	/**
	 * Shared single-value reader: runs the statement, keeps column 1 of the first row and ignores
	 * further rows; returns null for no rows.
	 */
	private String getRawStringResult(Connection connection, String sqlStatement, Object[] parameters)
			throws TeamRepositoryException {
		ResultSet rs = null;
		String result = null;
		try {
			rs = QueryByBlocksFactory.exec(connection, sqlStatement, parameters, null, "");
			if (rs.next()) {
				result = rs.getString(1);
			}
			rs.close();
			rs = null;
		} catch (IllegalArgumentException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} catch (SQLException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when there is no row; the COUNT(*) queries passed here have no GROUP BY, so
	 * they always produce one row.
	 */
	private Integer getIntResult(Connection connection, String sqlStatement, Object[] parameters) throws TeamRepositoryException {
		ResultSet rs = null;
		Integer result = null;
		try {
			rs = QueryByBlocksFactory.exec(connection, sqlStatement, parameters, null, "");
			if (rs.next()) {
				result = rs.getInt(1);
			}
			rs.close();
			rs = null;
		} catch (IllegalArgumentException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} catch (SQLException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Builds an identifier from the first row only, from the converted version and the repository
	 * id; returns null when the state has none.
	 */
	private IVersionableIdentifier getVersionableIdentifier(Connection connection, String sqlStatement, Object[] parmeters )
			throws TeamRepositoryException {
		ResultSet rs = null;
		VersionableIdentifier identifier = null;
		try {
			rs = QueryByBlocksFactory.exec(connection, sqlStatement, parmeters, null, "");
			if (rs.next()) {
				String versionNumber = convertOutputString(rs.getString(1));
				String repoId = rs.getString(2);
				identifier = VersionableIdentifierUtil.createVersionIdentifier(versionNumber, UUID.valueOf(repoId));
			}
			rs.close();
			rs = null;
		} catch (IllegalArgumentException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} catch (SQLException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
		return identifier;
	}

	/**
	 * Writes the static flag, so the change applies to every instance, not just this one.
	 */
	protected void disableVersionAssignment(boolean disable) {
		disableVersionAssignment = disable;
	}

	/**
	 * Returns state ids ordered oldest modification first, which the back-fill relies on.
	 */
	private UUID[] getAllStatesForVersionable(Connection connection, UUID itemId) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemId);
		return getUUIDResults(connection, QUERY_VERSIONABLE_STATES_BY_ITEM_ID, new Object[] { itemId.getUuidValue() });
	}

	/**
	 * Maps each state id to its converted version string; if a state had more than one row, the
	 * later row replaces the earlier one in the map.
	 */
	private Map<UUID, String> getAssignedVersionNumbers(Connection connection, UUID itemId) throws TeamRepositoryException {
		Map<UUID, String> results = new HashMap<UUID, String>();
		ResultSet rs = null;
		try {
			rs = QueryByBlocksFactory.exec(connection, QUERY_VERSION_IDENTIFIER_BY_ITEM_ID, new Object[] { itemId.getUuidValue() }, null, "");

			while (rs.next()) {
				results.put(UUID.valueOf(rs.getString(2)), convertOutputString(rs.getString(1)));
			}
			rs.close();
			rs = null;
		} catch (IllegalArgumentException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} catch (SQLException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
		return results;
	}

	/**
	 * Back-fills identifiers, tagged with localRepoId, for states of the item that have none, and
	 * returns how many rows it queued. States are walked oldest first, and each unversioned one
	 * gets the smallest positive number not yet used, with numbers rising. Example: states S1 to
	 * S4 with S2 = "1" and S4 = "3": S1 skips 1 and gets 2, S3 skips 3 and gets 4, result 2. Only
	 * the identifier table is written; the largest-version row is left as it is.
	 */
	public int assignVersionIdForExistObjects(Connection connection, final UUID itemId, final UUID localRepoId, IProgressMonitor monitor)
			throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(itemId);

		int totalStates = getStateCounts(connection, itemId);
		int totalStatesWithVersion = getIntResult(connection, QUERY_VERSION_IDENTIFIER_COUNTS_BY_ITEM_ID, new Object[] { itemId
				.getUuidValue() });
		// Equal totals are taken to mean every state already has a number; only the counts are
		// compared here.
		if (totalStates == totalStatesWithVersion) {
			return 0;
		}
		Map<UUID, String> versionedStates = getAssignedVersionNumbers(connection, itemId);
		// Used numbers are held as decimal strings, matching the Integer.toString lookup below.
		Collection<String> usedVersionNumbers = new HashSet<String>(versionedStates.values());

		final UUID[] allStates = getAllStatesForVersionable(connection, itemId);
		// One progress tick per state, versioned or not.
		SubMonitor loopProgress = SubMonitor.convert(monitor, allStates.length);
		int count = 0;
		int nextVersion = 1;
		for (final UUID state : allStates) {
			loopProgress.newChild(1);
			if (!versionedStates.containsKey(state)) {
				// Skip version numbers that are already taken
				while (usedVersionNumbers.contains(Integer.toString(nextVersion))) {
					// Numbers assigned in this loop are not added to the used set, but nextVersion
					// always moves past them, so none is given twice.
					nextVersion++;
				}
				// convertInputString is applied only to the stored copy, so the row holds the
				// provider form while nextVersion stays numeric.
				final String versionId = convertInputString(String.valueOf(nextVersion));
				IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());

				receiver.receiveInsert(new AbstractRow((ItemHandle) null) {

					@Override
					public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
						setUUID(ps, "itemId", 1, itemId);
						setUUID(ps, "itemStateId", 2, state);
						setString(ps, "versionId", 3, versionId);
						setUUID(ps, "repositoryId", 4, localRepoId);
					}

					@Override
					public String getSQL() throws TeamRepositoryException {
						return INSERT_VERSION_IDENTIFIER_RECORD;
					}
				});

				nextVersion++;
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns a queue of distinct item ids whose states have the given type id, read in ascending
	 * order and in blocks. lastCachedUUID and isEof live inside the queue, so each queue instance
	 * pages independently.
	 */
	public IQueryResultQueue<UUID> getItemIdsForDBIDTypes(final int type) throws TeamRepositoryException {
		return new AbstractQueryResultQueue<UUID>(1000) {
			private UUID lastCachedUUID = null;
			private boolean isEof = false;

			@Override
			protected List<UUID> fetchNextBlock(Connection connection) throws TeamRepositoryException {
				final List<UUID> result = new LinkedList<UUID>();
				StatementHandler<Object> handler;
				// Before any id has been read, the unbounded first query is used; after that, the
				// greater-than query continues from the last id.
				if (lastCachedUUID == null) {
					handler = new StatementHandler<Object>(QUERY_ITEM_IDS_BY_DBID_TYPE_FIRST) {
						@Override
						public void setParameters(PreparedStatement statement) throws SQLException {
							statement.setObject(1, Integer.valueOf(type));
						}

						@Override
						public Object processResultSet(ResultSet resultSet) throws SQLException {
							// Once the end has been seen, no rows are consumed, so the block stays
							// empty and the fetch returns null.
							if (isEof) {
								return null;
							}
							// Reads until the block holds recommendedBlockSize ids or the rows run
							// out; each id read becomes the new lower bound.
							while (result.size() < recommendedBlockSize) {
								if (resultSet.next()) {
									UUID next = UUID.valueOf(resultSet.getString(1));
									result.add(next);
									lastCachedUUID = next;
								} else {
									isEof = true;
									break;
								}
							}
							return null;
						}
					};
				} else {
					handler = new StatementHandler<Object>(QUERY_ITEM_IDS_BY_DBID_TYPE) {
						@Override
						public void setParameters(PreparedStatement statement) throws SQLException {
							statement.setObject(1, Integer.valueOf(type));
							statement.setString(2, lastCachedUUID.getUuidValue());
						}

						@Override
						public Object processResultSet(ResultSet resultSet) throws SQLException {
							if (isEof) {
								return null;
							}
							while (result.size() < recommendedBlockSize) {
								if (resultSet.next()) {
									UUID next = UUID.valueOf(resultSet.getString(1));
									result.add(next);
									lastCachedUUID = next;
								} else {
									isEof = true;
									break;
								}
							}

							return null;
						}
					};
				}
				handler.runWithConnection(connection);
				// Returns null rather than an empty list when nothing was read.
				return result.isEmpty() ? null : result;
			}

		};
	}

	/**
	 * For each versionable type id from MediatorUtil, pages through that type's item ids and
	 * streams every identifier row of each item to the writer, wrapped with its item id, state id
	 * and identifier. An IOException from the writer stops the export as a
	 * TeamRepositoryException.
	 */
	public void exportVersionIds(Connection connection, VersionIdMigrationUtils.IVersionIdExportWriter writer, IProgressMonitor monitor) throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(writer);

		List<Integer> versionableTypes = MediatorUtil.getVersionableTypes();

		for (int type : versionableTypes) {
			IQueryResultQueue<UUID> itemIdQueue = getItemIdsForDBIDTypes(type);
			// peek and poll use the same connection, which the queue uses to fetch its next block
			// when the current one is used up.
			while (itemIdQueue.peek(connection) != null) {
				final UUID itemId = itemIdQueue.poll(connection);
				StatementHandler<VersionableIdentifierWrapper> handler = new StatementHandler<VersionableIdentifierWrapper>(
						QUERY_VERSION_IDENTIFIER_BY_ITEM_ID) {

					@Override
					public void setParameters(PreparedStatement statement) throws SQLException {
						statement.setString(1, itemId.getUuidValue());
					}

					@Override
					public VersionableIdentifierWrapper processNextElement(ResultSet resultSet) throws SQLException {
						// Columns follow QUERY_VERSION_IDENTIFIER_BY_ITEM_ID: version, state id,
						// repository id.
						String versionNumber = convertOutputString(resultSet.getString(1));
						String stateId = resultSet.getString(2);
						String repoId = resultSet.getString(3);
						VersionableIdentifier identifier = VersionableIdentifierUtil.createVersionIdentifier(versionNumber, UUID.valueOf(repoId));
						return new VersionableIdentifierWrapper(itemId, UUID.valueOf(stateId), identifier);
					}
				};
				Merger.ScmIterator<VersionableIdentifierWrapper> itr = null;
				try {
					itr = handler.getIterator(connection);
					while (itr.hasNext(0)) {
						VersionableIdentifierWrapper result = itr.next(0);
						try {
							writer.write(result);
						} catch (IOException e) {
							throw new TeamRepositoryException(e);
						}
					}
					itr.close();
					itr = null;
				} finally {
					// itr is nulled after a normal close, so this close only runs on the failure
					// path, and its own error is logged so it does not replace the first one.
					if (itr != null) {
						try {
							itr.close();
						} catch (TeamRepositoryException e) {
							logger.error(LogMessageUtil.getSQLEMessage(), e);
						}
					}
				}
			}
		}
	}

	/**
	 * A state counts as local when it is among the item's rows in ITEM_STATES. Only the last
	 * item's states are cached, so records grouped by item cost one query per item: reading A, A,
	 * B, A queries for A, then B, then A again.
	 */
	private boolean isLocalObject(Connection connection, UUID itemId, UUID stateId) throws TeamRepositoryException {
		if (itemId.equals(importItemIdCache)) {
			return importStateIdCache.contains(stateId);
		}
		importStateIdCache = new HashSet<UUID>(Arrays.asList(getAllStatesForVersionable(connection, itemId)));
		importItemIdCache = itemId;
		return importStateIdCache.contains(stateId);
	}

	/**
	 * Queues an update of the version and repository of the row keyed by this item and state.
	 */
	private void updateVersion(IRowReceiver receiver, final UUID itemId, final UUID stateId, final String versionNumber, final UUID repoId)
			throws TeamRepositoryException {
		receiver.receiveUpdate(new AbstractRow((ItemHandle) null) {

			@Override
			public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
				setString(ps, "versionId", 1, convertInputString(versionNumber));
				setUUID(ps, "repositoryId", 2, repoId);
				setUUID(ps, "itemId", 3, itemId);
				setUUID(ps, "itemStateId", 4, stateId);
			}

			@Override
			public String getSQL() throws TeamRepositoryException {
				return UPDATE_VERSION_IDENTIFIER_RECORD;
			}
		});
	}

	/**
	 * Reads records until the reader returns null and acts only on states stored locally; others
	 * are skipped silently. With no local identifier, the imported one is inserted. When the long
	 * or short id differs, overwrite replaces it, unless the imported short id already belongs to
	 * a state of the item in that repository, in which case only a warning is given. Without
	 * overwrite, the difference is reported as a conflict. Matching identifiers are left alone.
	 */
	public void importVersionIds(Connection connection, VersionIdMigrationUtils.IVersionIdImportReader reader, boolean overwrite,
			VersionIdMigrationUtils.IMessageHandler messageHandler, IProgressMonitor monitor)
			throws TeamRepositoryException {
		Assert.isNotNull(connection);
		Assert.isNotNull(reader);
		try {
			IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
			VersionableIdentifierWrapper versionInfo = reader.read();
			while (versionInfo != null) {
				if (isLocalObject(connection, versionInfo.getItemId(), versionInfo.getStateId())) {
					// Read directly on the connection to learn what this state currently holds.
					IVersionableIdentifier localVersion = getVersionableIdentifier(connection, versionInfo.getStateId());
					if (localVersion == null) {
						final VersionableIdentifierWrapper wrapper = versionInfo;
						receiver.receiveInsert(new AbstractRow((ItemHandle) null) {

							@Override
							public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
								IVersionableIdentifier identifier = wrapper.getIdentifier();
								setUUID(ps, "itemId", 1, wrapper.getItemId());
								setUUID(ps, "itemStateId", 2, wrapper.getStateId());
								setString(ps, "versionId", 3, convertInputString(identifier.getShortVersionId()));

								setUUID(ps, "repositoryId", 4, VersionableIdentifierUtil.getRepositoryId(identifier));
							}

							@Override
							public String getSQL() throws TeamRepositoryException {
								return INSERT_VERSION_IDENTIFIER_RECORD;
							}
						});

					} else if (!localVersion.getLongVersionId().equals(versionInfo.getIdentifier().getLongVersionId())
							|| !localVersion.getShortVersionId().equals(versionInfo.getIdentifier().getShortVersionId())) {
						if (overwrite) {
							// Guards against giving the same version in the same repository to two
							// states of one item.
							if (getState(connection, versionInfo.getItemId(), versionInfo.getIdentifier().getShortVersionId(), VersionableIdentifierUtil.getRepositoryId(versionInfo.getIdentifier()) ) == null) {
								updateVersion(receiver, versionInfo.getItemId(), versionInfo.getStateId(), versionInfo.getIdentifier().getShortVersionId(), VersionableIdentifierUtil.getRepositoryId(versionInfo.getIdentifier()));
							} else {
								// Message arguments: imported long id, state id, item id.
								messageHandler.warning(NLS.bind(Messages.getString("VersionIdentifierMediator.VERSION_ALREADY_ASSIGNED"), //$NON-NLS-1
										new Object[] {
												versionInfo.getIdentifier().getLongVersionId(),
												versionInfo.getStateId().getUuidValue(),
												versionInfo.getItemId().getUuidValue() }));
							}
						} else {
							// Message arguments: state id, item id, local long id, imported long
							// id.
							messageHandler.warning(NLS.bind(Messages.getString("VersionIdentifierMediator.VERSION_CONFLICT"), //$NON-NLS-1
									new Object[] {
											versionInfo.getStateId().getUuidValue(),
											versionInfo.getItemId().getUuidValue(),
											localVersion.getLongVersionId(),
											versionInfo.getIdentifier().getLongVersionId() } ));
						}
					}
				}
				versionInfo = reader.read();
			}

		} catch (IOException e) {
			// An IOException from the reader stops the import and is rethrown as a
			// TeamRepositoryException.
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Allows straight SQL insertion of Version Identifiers for migration purposes.
	 * It assumes that all arguments are of the correct type and significance.
	 */
	public void importVersionIdForMigration(Connection connection, final String itemId, final String stateId, final String versionId, final String repositoryId) throws TeamRepositoryException {
		// Binds the id strings unchanged, and only versionId passes through the input conversion;
		// no existence, duplicate or largest-version handling takes place.
		IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());

		receiver.receiveInsert(new AbstractRow((ItemHandle) null) {

			@Override
			public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
				setString(ps, "itemId", 1, itemId);
				setString(ps, "itemStateId", 2, stateId);
				setString(ps, "versionId", 3, convertInputString(versionId));
				setString(ps, "repositoryId", 4, repositoryId);
			}

			@Override
			public String getSQL() throws TeamRepositoryException {
				return INSERT_VERSION_IDENTIFIER_RECORD;
			}
		});
	}
}
