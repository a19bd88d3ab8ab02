// Stand-in for the host platform: one row to insert, update or delete, with its SQL and its
// parameters.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.db.provider.IDbProvider;

public abstract class AbstractRow {

    /** The handle of the item the row belongs to, or null. */
    protected final ItemHandle handle;
    private final EObject object;
    private IDbProvider dbProvider;

    protected AbstractRow(ItemHandle handle) {
        this.handle = handle;
        this.object = handle;
    }

    /** A row of an object that is not an item (or of none). */
    protected AbstractRow(EObject object) {
        this.handle = object instanceof ItemHandle ? (ItemHandle) object : null;
        this.object = object;
    }

    /** The object (item or handle) the row belongs to, or null. */
    public EObject getHandle() {
        return object;
    }

    public abstract String getSQL() throws TeamRepositoryException;

    public abstract void setParameters(PreparedStatement ps) throws TeamRepositoryException;

    /** Checks the number of rows the statement changed; by default any number is right. */
    public void validateResult(int result) throws TeamRepositoryException {
    }

    /** The database provider of the receiver that writes the row; set when the row is written. */
    protected IDbProvider getDbProvider() {
        return dbProvider;
    }

    void setDbProvider(IDbProvider dbProvider) {
        this.dbProvider = dbProvider;
    }

    /** Whether the row is to be left unwritten; by default every row is written. */
    public boolean skipRow() {
        return false;
    }

    /** Whether the row must be written on its own rather than in a batch; by default it may be batched. */
    public boolean doNotBatch() {
        return false;
    }

    /** Handles a failure to write the row; by default the failure is thrown on. */
    public void handleExecuteException(SQLException ex, IRowReceiver receiver) throws TeamRepositoryException {
        throw new InternalRepositoryException("Cannot write the row: " + getSQL(), ex); //$NON-NLS-1$
    }

    protected void setBlob(PreparedStatement ps, String parameterName, int index, byte[] value) throws InternalRepositoryException {
        try {
            ps.setBytes(index, value);
        } catch (SQLException e) {
            throw new InternalRepositoryException("Cannot set parameter " + parameterName, e); //$NON-NLS-1$
        }
    }

    protected void setUUID(PreparedStatement ps, String parameterName, int index, UUID value) throws InternalRepositoryException {
        setString(ps, parameterName, index, value == null ? null : value.getUuidValue());
    }

    protected void setString(PreparedStatement ps, String parameterName, int index, String value) throws InternalRepositoryException {
        try {
            ps.setString(index, value);
        } catch (SQLException e) {
            throw new InternalRepositoryException("Cannot set parameter " + parameterName, e); //$NON-NLS-1$
        }
    }

    protected void setInt(PreparedStatement ps, String parameterName, int index, int value) throws InternalRepositoryException {
        try {
            ps.setInt(index, value);
        } catch (SQLException e) {
            throw new InternalRepositoryException("Cannot set parameter " + parameterName, e); //$NON-NLS-1$
        }
    }
}
