/*
 * Finds and deletes stale contributor claims in the CONTENT_CLAIMER table of the com.ibm.team.scm
 * schema. The constructor builds two SQL strings from the schema's column names: a select of
 * contributor-type claims dated before a cutoff, and a delete of one claim matched by date,
 * claimer id and content hash. Through the overrides, each selected row becomes a ClaimerKey whose
 * fields are then bound into the delete. The cutoff is fixed once, when the instance is built.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class StaleClaimerDeleter extends AbstractBackgroundDeleter<StaleClaimerDeleter.ClaimerKey> {
	final String SELECT;
	final String DELETE;
	/**
	 * Computed once in the constructor: a delay of 3600 gives the current time minus 3,600,000 ms,
	 * so every later select on this instance uses that same cutoff.
	 */
	final Timestamp deleteBefore;
	final IDbProvider provider;
	/**
	 * Holds one row read by SELECT, carrying exactly the values that DELETE needs to match it.
	 */
	static class ClaimerKey
	{
		String claimer;
		String content;
		Timestamp claimDate;
	}

	public StaleClaimerDeleter(IComponentMetadataProviderManagerService cmpms, long delay) throws TeamRepositoryException {
		super();
		Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table claimTable = s.getTable("CONTENT_CLAIMER"); //$NON-NLS-1$

		String claimedDateCol = claimTable.getColumnName("CLAIMED_DATE"); //$NON-NLS-1$
		String contentHashCol = claimTable.getColumnName("CLAIMED_CONTENT_HASH"); //$NON-NLS-1$
		String claimerIdCol = claimTable.getColumnName("CLAIMER_ID"); //$NON-NLS-1$
		String claimerTypeCol  = claimTable.getColumnName("CLAIMER_TYPE"); //$NON-NLS-1$

		StringBuilder stmt = new StringBuilder();
		stmt.append("SELECT "); //$NON-NLS-1$
		stmt.append(contentHashCol);
		stmt.append(", "); //$NON-NLS-1$
		stmt.append(claimerIdCol);
		stmt.append(", ");  //$NON-NLS-1$
		stmt.append(claimedDateCol);
		stmt.append(" FROM "); //$NON-NLS-1$
		stmt.append(claimTable.getQualifiedName());
		stmt.append(" WHERE "); //$NON-NLS-1$
		stmt.append(claimerTypeCol);
		stmt.append(" = "); //$NON-NLS-1$
		// The claimer type is inlined as a literal, so SELECT has only the date placeholder that
		// selectKeysSetParameters binds.
		stmt.append(ClaimerType.CONTRIBUTOR.columnValue());
		stmt.append(" AND "); //$NON-NLS-1$
		stmt.append(claimedDateCol);
		stmt.append(" < ?"); //$NON-NLS-1$

		SELECT = stmt.toString();

		stmt = new StringBuilder();

		stmt.append("DELETE FROM "); //$NON-NLS-1$
		stmt.append(claimTable.getQualifiedName());
		stmt.append(" WHERE "); //$NON-NLS-1$
		stmt.append(claimerTypeCol);
		stmt.append(" = "); //$NON-NLS-1$
		stmt.append(ClaimerType.CONTRIBUTOR.columnValue());
		stmt.append(" AND "); //$NON-NLS-1$
		stmt.append(claimedDateCol);
		// Matching on all three columns removes only the exact claim row that was selected.
		stmt.append(" = ? AND "); //$NON-NLS-1$
		stmt.append(claimerIdCol);
		stmt.append(" = ? AND "); //$NON-NLS-1$
		stmt.append(contentHashCol);
		stmt.append(" = ?"); //$NON-NLS-1$

		DELETE = stmt.toString();

		// delay is in seconds
		deleteBefore = new Timestamp(System.currentTimeMillis() - (1000 * delay));
		provider = cmpms.getDbProvider();
	}

	@Override
	protected String getDeleteStatement(ClaimerKey key) {
		return DELETE;
	}

	@Override
	protected String getSelectStatement() {
		return SELECT;
	}

	@Override
	protected void selectKeysSetParameters(PreparedStatement ps) throws SQLException {
		provider.setTimestampArg(ps, 1, deleteBefore);
	}

	@Override
	protected ClaimerKey getKey(ResultSet rs) throws SQLException {
		// Indices 1 to 3 follow the SELECT column order: hash, claimer id, date.
		String contentHash = rs.getString(1);
		String claimer = rs.getString(2);
		Timestamp claimDate = provider.getTimestamp(rs, 3);
		ClaimerKey key = new ClaimerKey();
		key.claimer = claimer;
		key.content = contentHash;
		key.claimDate = claimDate;
		return key;
	}

	@Override
	protected void deleteWithKeySetParameters(PreparedStatement ps, ClaimerKey key) throws SQLException {
		// Bind order follows the DELETE placeholders (date, claimer id, hash), which differs from
		// the SELECT column order.
		provider.setTimestampArg(ps,1, key.claimDate);
		ps.setString(2,  key.claimer);
		ps.setString(3, key.content);
	}

}
