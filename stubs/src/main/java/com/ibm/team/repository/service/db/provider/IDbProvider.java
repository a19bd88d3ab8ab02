// Stand-in for the host platform: the provider of one kind of database, which knows its SQL
// dialect, column types and how it stores strings and timestamps.
package com.ibm.team.repository.service.db.provider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

public interface IDbProvider {

    /** The name of the database kind, for example "derby" or "db2". */
    String getName();

    /** The column type for the given {@link java.sql.Types} code. */
    String getColumnType(int sqlType);

    /** The column type of a string of exactly {@code length} characters. */
    String getFixedStringColumnType(int length);

    /** How many values one statement may take in an IN list. */
    int getBlockSize();

    /** The string as it is stored. */
    String convertInputStringData(String value);

    /** The stored string as the caller wrote it. */
    String convertOutputStringData(String value);

    Timestamp getTimestamp(ResultSet rs, int column) throws SQLException;

    void setTimestampArg(PreparedStatement ps, int index, Timestamp value) throws SQLException;

    boolean storesLongsForTimestamps();

    int executeUpdate(PreparedStatement ps) throws SQLException;

    /** The isolation level of reading uncommitted data. */
    int readUncommitted();

    String getQualifiedName(Table table);

    boolean useSingleSchema();

    String getSingleSchemaName();

    List<String> getCreateTableStatements(Table table);

    List<IIndexStatement> getCreateIndexStatements(Table table);

    IIndexStatement createIndex(Index index);

    List<IndexDescriptor> getIndices(Table table, Connection connection) throws TeamRepositoryException;

    void dropIndices(String schemaName, String tableName, List<String> indexNames, Connection connection)
            throws TeamRepositoryException;

    void dropTable(String schemaName, String tableName, Connection connection) throws TeamRepositoryException;

    boolean requiresCommitToClearPendingDrop();

    /** When the database checks constraints: 0 at once, 1 at commit. */
    int whenAreContraintsValidated();

    /** Whether the failed statement may succeed when its transaction is run again (deadlock, lock timeout). */
    boolean isRetryable(SQLException e);
}
