// Stand-in for the host platform: imports items from another repository with the item ids, state
// ids and times they have there, into the running (writing) transaction: a state made current, a
// state that was current before, a simple item, or a versionable state.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;

public class MemoryRepositoryImportService extends AbstractService implements IRepositoryImportService {

    private void store(IItem item, boolean isCurrent) throws TeamRepositoryException {
        IInternalTransactionService tx = getService(IInternalTransactionService.class);
        tx.checkValidTransaction(MemoryTransactionService.WRITE);
        ((MemoryTransactionService) tx).currentMediator().updateCachesWithPendingState((Item) item, null, isCurrent, false);
    }

    public void importAuditableCurrent(IAuditable auditable, ItemImportStatus status) throws TeamRepositoryException {
        store(auditable, true);
    }

    public void importPreviousCurrent(IAuditable auditable, ItemImportStatus status) throws TeamRepositoryException {
        store(auditable, false);
    }

    public void importSimpleItem(ISimpleItem item) throws TeamRepositoryException {
        store(item, true);
    }

    public void importVersionable(IUnmanagedItem item, ItemImportStatus status) throws TeamRepositoryException {
        store(item, false);
    }
}
