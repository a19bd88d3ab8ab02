// Stand-in for the host platform: the change event service; it stores each event as an item in the
// running (writing) transaction, or in one of its own.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class MemoryChangeEventService extends AbstractService implements IChangeEventService {

    public IChangeEventHandle save(final IChangeEvent event) throws TeamRepositoryException {
        return runInTransaction(false, () -> (IChangeEventHandle) getService(IRepositoryItemService.class).saveItemInTxn(event));
    }
}
