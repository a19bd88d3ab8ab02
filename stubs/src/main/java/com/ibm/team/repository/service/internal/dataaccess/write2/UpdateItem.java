// Stand-in for the host platform: rewrites the rows of an item in its tables (the item table of its
// class and the child tables) from a new state of it, handing each statement to the row receiver
// as a row to update.
package com.ibm.team.repository.service.internal.dataaccess.write2;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.StorageMediatorService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

public class UpdateItem {

    private final ItemTableMap tableMap;

    public UpdateItem(ItemTableMap tableMap, EClass eClass, SaveItem saveItem, int constraintValidation,
            IDbProvider provider, boolean usingHashValuesForJPIURLS) {
        this.tableMap = tableMap;
    }

    /** The item's rows become those of {@code newState}; {@code oldState} is the state they held. */
    public void updateItem(Item oldState, Item newState, IRowReceiver receiver) throws TeamRepositoryException {
        for (final StorageMediatorService.Write write : new StorageMediatorService(tableMap).replacing(newState)) {
            receiver.receiveUpdate(new AbstractRow((ItemHandle) newState.getItemHandle()) {
                public String getSQL() {
                    return write.sql;
                }

                public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                    try {
                        for (int i = 0; i < write.parameters.length; i++) {
                            ps.setObject(i + 1, write.parameters[i]);
                        }
                    } catch (SQLException e) {
                        throw new InternalRepositoryException(write.sql, e);
                    }
                }
            });
        }
    }
}
