// Stand-in for the host platform: the provider of the embedded Apache Derby database that the host
// stand-in keeps its relational storage in: Derby's column types, DDL and SQL states.
package com.ibm.team.repository.service.db.derby;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

public class DerbyDbProvider implements IDbProvider {

    /** How many values one statement takes in an IN list. */
    private static final int BLOCK_SIZE = 1000;

    public String getName() {
        return "derby"; //$NON-NLS-1$
    }

    public String getColumnType(int sqlType) {
        switch (sqlType) {
        case Types.BIGINT:
            return "BIGINT"; //$NON-NLS-1$
        case Types.INTEGER:
            return "INTEGER"; //$NON-NLS-1$
        case Types.SMALLINT:
            return "SMALLINT"; //$NON-NLS-1$
        case Types.BOOLEAN:
            return "BOOLEAN"; //$NON-NLS-1$
        case Types.TIMESTAMP:
            return "TIMESTAMP"; //$NON-NLS-1$
        case Types.DOUBLE:
            return "DOUBLE"; //$NON-NLS-1$
        case Types.REAL:
            return "REAL"; //$NON-NLS-1$
        case Types.BLOB:
            return "BLOB"; //$NON-NLS-1$
        case Types.VARCHAR:
            return "VARCHAR"; //$NON-NLS-1$
        case Types.CHAR:
            return "CHAR"; //$NON-NLS-1$
        default:
            throw new IllegalArgumentException("No Derby column type for SQL type " + sqlType); //$NON-NLS-1$
        }
    }

    public String getFixedStringColumnType(int length) {
        return "CHAR(" + length + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    /** Derby keeps strings as they are given. */
    public String convertInputStringData(String value) {
        return value;
    }

    public String convertOutputStringData(String value) {
        return value;
    }

    public Timestamp getTimestamp(ResultSet rs, int column) throws SQLException {
        return rs.getTimestamp(column);
    }

    public void setTimestampArg(PreparedStatement ps, int index, Timestamp value) throws SQLException {
        ps.setTimestamp(index, value);
    }

    public boolean storesLongsForTimestamps() {
        return false;
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException {
        return ps.executeUpdate();
    }

    public int readUncommitted() {
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    public String getQualifiedName(Table table) {
        return table.getQualifiedName();
    }

    /** Each component keeps its tables in a schema of its own. */
    public boolean useSingleSchema() {
        return false;
    }

    public String getSingleSchemaName() {
        throw new UnsupportedOperationException("Derby keeps a schema per component"); //$NON-NLS-1$
    }

    /** The table with its columns; its primary key and other indices come as index statements. */
    public List<String> getCreateTableStatements(Table table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getQualifiedName()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
        String separator = ""; //$NON-NLS-1$
        for (Column column : table.getColumns()) {
            sql.append(separator).append(column.getDbName()).append(' ').append(column.getDbType());
            if (column.getDefaultValueLiteral() != null) {
                sql.append(" DEFAULT ").append(column.getDefaultValueLiteral()); //$NON-NLS-1$
            }
            if (!column.isNullable()) {
                sql.append(" NOT NULL"); //$NON-NLS-1$
            }
            separator = ", "; //$NON-NLS-1$
        }
        sql.append(')');
        List<String> result = new ArrayList<String>();
        result.add(sql.toString());
        return result;
    }

    public List<IIndexStatement> getCreateIndexStatements(Table table) {
        List<IIndexStatement> result = new ArrayList<IIndexStatement>();
        for (Index index : table.getIndices()) {
            result.add(createIndex(index));
        }
        return result;
    }

    /** A unique index stands for a primary key too: Derby then allows nullable key columns. */
    public IIndexStatement createIndex(Index index) {
        Table table = index.getTable();
        StringBuilder sql = new StringBuilder("CREATE "); //$NON-NLS-1$
        if (index.isUnique()) {
            sql.append("UNIQUE "); //$NON-NLS-1$
        }
        sql.append("INDEX ").append(table.getSchema().getDbName()).append('.').append(index.getName()) //$NON-NLS-1$
                .append(" ON ").append(table.getQualifiedName()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
        String separator = ""; //$NON-NLS-1$
        for (Column column : index.getColumns()) {
            sql.append(separator).append(column.getDbName());
            separator = ", "; //$NON-NLS-1$
        }
        final String statement = sql.append(')').toString();
        return new IIndexStatement() {
            public String getStatement() {
                return statement;
            }
        };
    }

    /** The indices of the table as the database knows them, with their columns in order. */
    public List<IndexDescriptor> getIndices(Table table, Connection connection) throws TeamRepositoryException {
        Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>();
        try (ResultSet rs = connection.getMetaData().getIndexInfo(null, table.getSchema().getDbName().toUpperCase(),
                table.getDbName().toUpperCase(), false, false)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME"); //$NON-NLS-1$
                if (name != null) {
                    columns.computeIfAbsent(name, n -> new ArrayList<String>()).add(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
                }
            }
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
        List<IndexDescriptor> result = new ArrayList<IndexDescriptor>();
        for (Map.Entry<String, List<String>> e : columns.entrySet()) {
            result.add(new IndexDescriptor(e.getKey(), e.getValue()));
        }
        return result;
    }

    public void dropIndices(String schemaName, String tableName, List<String> indexNames, Connection connection)
            throws TeamRepositoryException {
        for (String name : indexNames) {
            execute(connection, "DROP INDEX " + schemaName + '.' + name); //$NON-NLS-1$
        }
    }

    public void dropTable(String schemaName, String tableName, Connection connection) throws TeamRepositoryException {
        execute(connection, "DROP TABLE " + schemaName + '.' + tableName); //$NON-NLS-1$
    }

    /** Derby frees a dropped table's name at once. */
    public boolean requiresCommitToClearPendingDrop() {
        return false;
    }

    /** Derby checks constraints at each statement. */
    public int whenAreContraintsValidated() {
        return 0;
    }

    /** Deadlocks (40001) and lock time-outs (40XL1) may pass when the transaction runs again. */
    public boolean isRetryable(SQLException e) {
        return "40001".equals(e.getSQLState()) || "40XL1".equals(e.getSQLState()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void execute(Connection connection, String sql) throws TeamRepositoryException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
