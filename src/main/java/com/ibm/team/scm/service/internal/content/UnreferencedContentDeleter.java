package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This deleter finds all the rows in CONTENT table where SEQUENCE
 * is 0 and there are no rows in CONTENT_CLAIMER referencing the
 * HASH_CODE and deletes them.
 * 
 */
public class UnreferencedContentDeleter extends AbstractBackgroundDeleter<UnreferencedContentDeleter.ContentKey> {

  /**
   * A value class to hold the info about the candidate rows
   */
  static class ContentKey {
    /** Content hash code */
    String hash;
    /** Hash of the delta predecessor or null */
    String deltaPredecessorHash;
  }

  /**
   * Select statement for this deleter.
   */
  final String SELECT;

  /**
   * Delete statement for this deleter for version objects with delta predecessors
   */
  final String DELETE_WITH_DELTA;

  /**
   * Delete statement for this deleter for version objects without delta predecessors
   */
  final String DELETE_NO_DELTA;

  /**
   * Select statement for this deleter for performing referential integrity checks.
   */
  final String FIND_CLAIMER;

  /**
   * Delete statement for this deleter which deletes the delta predecessor's claim for the given claimer id
   */
  final String DELETE_DELTA_CLAIM;

  /**
   * Flag which controls whether claimer checks must be done before deleting the content,
   * set when the database uses row versioning.
   */
  final boolean needsTableLock;

  /**
   * Lock table statement. This will be <code>null</code> if no table lock is needed,
   * or if SQL Server table lock hints are used instead.
   */
  final String LOCK_CLAIM_TABLE;

  /**
   * Create a new deleter which builds its statements from the SCM schema.
   * @param cmpms the component metadata provider manager service used to obtain the schema
   *    and the database provider
   * @param txnSvc the transaction service used to determine whether the database is row versioned
   * @throws TeamRepositoryException
   */
  public UnreferencedContentDeleter(IComponentMetadataProviderManagerService cmpms, IInternalTransactionService txnSvc)
      throws TeamRepositoryException {

    // Obtain the schema information
    Schema schema = cmpms.getSchema("com.ibm.team.scm");
    
    //----------------------------------------------------
    // CONTENT_CLAIMER info
    Table claimTable = schema.getTable("CONTENT_CLAIMER");
    String claimedContentHashCol = claimTable.getColumnName("CLAIMED_CONTENT_HASH");
    String claimerIdCol = claimTable.getColumnName("CLAIMER_ID");

    // CONTENT info
    Table contentTable = schema.getTable("CONTENT");
    String contentHashCol = contentTable.getColumnName("HASH_CODE");
    String seqCol = contentTable.getColumnName("SEQUENCE");
    String deltaPredecessorCol = contentTable.getColumnName("DELTA_PREDECESSOR");

    /*
     * Build the SELECT statement. This will select candidates for deletion of unreferenced content.
     * An outer join against the content claimer table keeps only the content (hash code)
     * which has no claimer.
     */
    StringBuilder stmt = new StringBuilder();
    // The join keeps a row only when no CONTENT_CLAIMER row references its hash. Only rows with
    // SEQUENCE 0 are selected.
    stmt.append("SELECT c."); //$NON-NLS-1$
    stmt.append(contentHashCol);
    stmt.append(", c."); //$NON-NLS-1$
    stmt.append(deltaPredecessorCol);
    stmt.append(" FROM "); //$NON-NLS-1$
    stmt.append(contentTable.getQualifiedName());
    stmt.append(" c LEFT OUTER JOIN "); //$NON-NLS-1$
    stmt.append(claimTable.getQualifiedName());
    stmt.append(" clmr on c."); //$NON-NLS-1$
    stmt.append(contentHashCol);
    stmt.append(" = clmr."); //$NON-NLS-1$
    stmt.append(claimedContentHashCol);
    stmt.append(" WHERE c."); //$NON-NLS-1$
    stmt.append(seqCol);
    stmt.append(" = 0"); //$NON-NLS-1$
    stmt.append(" AND clmr."); //$NON-NLS-1$
    stmt.append(claimedContentHashCol);
    stmt.append(" IS NULL"); //$NON-NLS-1$
    SELECT = stmt.toString();

    /*
     * Builds the DELETE statement for content with delta predecessor
     */
    stmt = new StringBuilder();
    stmt.append("DELETE FROM "); //$NON-NLS-1$
    stmt.append(contentTable.getQualifiedName());
    stmt.append(" WHERE "); //$NON-NLS-1$
    stmt.append(contentHashCol);
    // The predecessor is part of the key, so a row whose predecessor changed after it was selected
    // is not deleted.
    stmt.append(" = ? AND "); //$NON-NLS-1$
    stmt.append(deltaPredecessorCol);
    stmt.append(" = ?"); //$NON-NLS-1$
    DELETE_WITH_DELTA = stmt.toString();

    /*
     * Builds the DELETE statement for content without delta predecessors
     */
    stmt = new StringBuilder();
    stmt.append("DELETE FROM "); //$NON-NLS-1$
    stmt.append(contentTable.getQualifiedName());
    stmt.append(" WHERE "); //$NON-NLS-1$
    stmt.append(contentHashCol);
    stmt.append(" = ? AND "); //$NON-NLS-1$
    stmt.append(deltaPredecessorCol);
    // A separate statement is needed because "= ?" never matches a NULL value.
    stmt.append(" IS NULL"); //$NON-NLS-1$
    DELETE_NO_DELTA = stmt.toString();

    /*
     * Statement for claimer search in order to perform referential integrity check
     */
    needsTableLock = txnSvc.isDBRowVersioned();
    boolean isSqlServerWithRowVersioning = needsTableLock && (DBProviderUtil.getKind(cmpms.getDbProvider()) == DBProviderUtil.KIND_SQLSERVER);
    stmt = new StringBuilder();
    stmt.append("SELECT "); //$NON-NLS-1$
    stmt.append(claimedContentHashCol);
    stmt.append(" FROM "); //$NON-NLS-1$
    stmt.append(claimTable.getQualifiedName());
    // The hint makes the claimer scan keep the table lock until commit, so no claim can be
    // inserted between the check and the delete.
    if (isSqlServerWithRowVersioning) {
      // Force the scan to lock the table until the transaction is committed.
      stmt.append(" WITH(TABLOCK,HOLDLOCK)"); //$NON-NLS-1$
    }
    stmt.append(" WHERE "); //$NON-NLS-1$
    stmt.append(claimedContentHashCol);
    stmt.append(" = ?"); //$NON-NLS-1$
    FIND_CLAIMER = stmt.toString();

    /*
     * Builds the DELETE statement for the predecessor claimer
     */
    stmt = new StringBuilder();
    stmt.append("DELETE FROM "); //$NON-NLS-1$
    stmt.append(claimTable.getQualifiedName());
    stmt.append(" WHERE "); //$NON-NLS-1$
    stmt.append(claimedContentHashCol);
    stmt.append(" = ? AND "); //$NON-NLS-1$
    stmt.append(claimerIdCol);
    stmt.append(" = ?"); //$NON-NLS-1$
    DELETE_DELTA_CLAIM = stmt.toString();

    /*
     * Statement to lock the claimer table so that we do not delete content
     * which might be claimed (even just before we are about to delete it).
     */
    if (needsTableLock && !isSqlServerWithRowVersioning) {
      stmt = new StringBuilder();
      stmt.append("LOCK TABLE "); //$NON-NLS-1$
      stmt.append(claimTable.getQualifiedName());
      stmt.append(" IN SHARE MODE"); //$NON-NLS-1$
      LOCK_CLAIM_TABLE = stmt.toString();
    }
    else {
      LOCK_CLAIM_TABLE = null;
    }
  }

  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#getDeleteStatement(java.lang.Object)
   */
  protected String getDeleteStatement(ContentKey key) {
    if(key.deltaPredecessorHash == null) {
      return DELETE_NO_DELTA;
    }
    return DELETE_WITH_DELTA;
  }

  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#getSelectStatement()
   */
  protected String getSelectStatement() {
    return SELECT;
  }

  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#selectKeysSetParameters(java.sql.PreparedStatement)
   */
  protected void selectKeysSetParameters(PreparedStatement ps) throws SQLException {
  }

  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#getAutoCommit()
   */
  protected boolean getAutoCommit() {
    // Auto-commit is off so that commit() can roll back the delete if a claimer turns out to
    // exist.
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#deleteWithKeySetParameters(java.sql.PreparedStatement, java.lang.Object)
   */
  protected void deleteWithKeySetParameters(PreparedStatement ps, ContentKey key) throws SQLException {
    ps.setString(1, key.hash);
    // DELETE_NO_DELTA has only one parameter, so the second one is bound only for the statement
    // that has it.
    if(key.deltaPredecessorHash != null) {
      ps.setString(2, key.deltaPredecessorHash);
    }
  }

  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#getKey(java.sql.ResultSet)
   */
  protected ContentKey getKey(ResultSet rs) throws SQLException {
    ContentKey k = new ContentKey();
    k.hash = rs.getString(1);
    k.deltaPredecessorHash = rs.getString(2);
    return k;
  }

  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#commit(java.sql.Connection, com.ibm.team.repository.service.db.provider.IDbProvider, java.lang.Object, int)
   */
  protected void commit(Connection conn, IDbProvider dbProvider, ContentKey key, int deleted)
      throws SQLException, InternalRepositoryException {
    if (deleted < 0) {
      throw new InternalRepositoryException("Unexpected number of rows deleted: " + deleted); //$NON-NLS-1$
    } else if(deleted == 0) {
      // No row was deleted, so the content changed or was already gone, and nothing is committed.
      conn.rollback(); // Nothing to do
    }
    else {
      // Without row versioning the claimer check runs after the delete but before commit, within
      // the same transaction.
      if (!needsTableLock) {
        // Ensure that there is no other claimer
        if (!findClaimer(conn, dbProvider, key.hash)) {
          if (key.deltaPredecessorHash != null) {
            // This removes the claim that this content held on its delta predecessor, so the
            // predecessor can be cleaned up later.
            deleteDeltaPredecessorClaim(conn, dbProvider, key.deltaPredecessorHash, key.hash);
          }
          conn.commit();
        } else {
          // A claimer appeared; roll back the delete performed during the delete step.
          conn.rollback();
        }
      }
      else {
        // The claimer check was already performed in the delete step, which did not
        // delete anything if another content claimer was present.
        if (key.deltaPredecessorHash != null) {
          deleteDeltaPredecessorClaim(conn, dbProvider, key.deltaPredecessorHash, key.hash);
        }
        conn.commit();
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.ibm.team.scm.service.internal.content.AbstractBackgroundDeleter#deleteWithKey(java.sql.Connection, com.ibm.team.repository.service.db.provider.IDbProvider, java.lang.Object)
   */
  protected int deleteWithKey(Connection conn, IDbProvider dbProvider, ContentKey key) throws SQLException {
    // When the database is row versioned, check for claimers before deleting, within
    // the scope of the table lock (and the transaction) where one is required.
    if (needsTableLock) {
      // The lock is taken before the claimer check, so no claim can appear before the delete
      // commits.
      if (LOCK_CLAIM_TABLE != null) {
        // Lock the claim table, then look for a claimer
        PreparedStatement ps = conn.prepareStatement(LOCK_CLAIM_TABLE);
        try {
          dbProvider.executeUpdate(ps);
          ps.close();
          ps = null;
          if (findClaimer(conn, dbProvider, key.hash)) {
            // Returning 0 makes commit roll back without deleting anything.
            return 0;
          }
        }
        finally {
          if(ps != null) {
            try {ps.close();} catch(SQLException e1) {}
          }
        }
      }
      else if (findClaimer(conn, dbProvider, key.hash)) {
        return 0;
      }
    }
    return super.deleteWithKey(conn, dbProvider, key);
  }

  /**
   * Finds a claim for the specified content hash.
   * 
   * @param conn The database connection
   * @param dbProvider The database provider
   * @param contentHash The content hash to look for claimers of
   * @return <code>true</code> if a claimer was found
   * @throws SQLException If there was a database error
   */
  private boolean findClaimer(Connection conn, IDbProvider dbProvider, String contentHash) throws SQLException {
    boolean result;

    PreparedStatement ps = conn.prepareStatement(FIND_CLAIMER);
    try {
      ps.setString(1, contentHash);
      // Only whether a claimer exists matters, so one row is enough.
      ps.setMaxRows(1);
      ResultSet rs = ps.executeQuery();
      try {
        result = rs.next();
        rs.close();
        rs = null;
      }
      finally {
        if (rs != null) {
          try {rs.close();} catch (SQLException e1) {}
        }
      }
      ps.close();
      ps = null;
    }
    finally {
      if(ps != null) {
        try {ps.close();} catch(SQLException e1) {}
      }
    }
    return result;
  }
  
  /**
   * Deletes the content claimer for the specified predecessor hash and the specified claimer id.
   * @param conn
   * @param dbProvider
   * @param predecessorHash
   * @param contentHash
   * @throws SQLException
   * @throws InternalRepositoryException
   */
  private void deleteDeltaPredecessorClaim(Connection conn, IDbProvider dbProvider, String predecessorHash, String contentHash)
    throws SQLException, InternalRepositoryException {
    PreparedStatement ps = conn.prepareStatement(DELETE_DELTA_CLAIM);
    try {
      ps.setString(1, predecessorHash);
      ps.setString(2, contentHash);
      int deleted = dbProvider.executeUpdate(ps);
      // Exactly one claim row is expected for each pair of predecessor and claimer. Any other
      // count throws before commit, which leaves the transaction uncommitted.
      if (deleted != 1) {
        throw new InternalRepositoryException("Unexpected number of rows deleted: " + deleted); //$NON-NLS-1$
      }
      ps.close();
      ps = null;
    }
    finally {
      if(ps != null) {
        try {ps.close();} catch(SQLException e1) {}
      }
    }
  }
}
