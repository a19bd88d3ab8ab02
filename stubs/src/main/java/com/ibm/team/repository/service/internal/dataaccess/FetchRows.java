// Stand-in for the host platform: reads the rows of a result set one by one; subclasses process
// each row through the getters.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.ibm.team.repository.common.InternalRepositoryException;

public abstract class FetchRows {

    private final ResultSet rs;

    protected FetchRows(ResultSet rs) {
        this.rs = rs;
    }

    protected abstract void processRow() throws SQLException;

    /** Reads every row, then closes the result set; a database error becomes an InternalRepositoryException. */
    public void execute() throws InternalRepositoryException {
        try {
            try {
                while (rs.next()) {
                    processRow();
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(e);
        }
    }

    protected String getString(int column) throws SQLException {
        return rs.getString(column);
    }

    protected int getInt(int column) throws SQLException {
        return rs.getInt(column);
    }
}
