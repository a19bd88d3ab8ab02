// Stand-in for the host platform: the repository's own properties, kept as key and value rows of
// the host database's table REPOSITORY_PROPERTIES, read and written through the given connection
// (so within its transaction).
package com.ibm.team.repository.service.internal.rdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.memory.HostORMProvider;

public class RepoProperties {

    private final Connection connection;
    private final String table;

    public RepoProperties(RepositoryQueryRewriter rewriter, Connection connection) {
        this.connection = connection;
        this.table = rewriter.getQualifiedTableName(HostORMProvider.PROPERTIES);
    }

    public boolean containsKey(String key) throws InternalRepositoryException {
        return get(key) != null;
    }

    /** The value of the key, or null when it has none. */
    public String get(String key) throws InternalRepositoryException {
        String sql = "SELECT PROP_VALUE FROM " + table + " WHERE PROP_KEY = ?"; //$NON-NLS-1$ //$NON-NLS-2$
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(sql, e);
        }
    }

    /** Sets the value of the key, replacing the one it had. */
    public void put(String key, String value) throws InternalRepositoryException {
        String update = "UPDATE " + table + " SET PROP_VALUE = ? WHERE PROP_KEY = ?"; //$NON-NLS-1$ //$NON-NLS-2$
        String insert = "INSERT INTO " + table + " (PROP_KEY, PROP_VALUE) VALUES (?, ?)"; //$NON-NLS-1$ //$NON-NLS-2$
        try (PreparedStatement ps = connection.prepareStatement(update)) {
            ps.setString(1, value);
            ps.setString(2, key);
            if (ps.executeUpdate() == 0) {
                try (PreparedStatement ins = connection.prepareStatement(insert)) {
                    ins.setString(1, key);
                    ins.setString(2, value);
                    ins.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(update, e);
        }
    }
}
