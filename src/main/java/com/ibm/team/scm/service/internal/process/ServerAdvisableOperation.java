/*
 * Builds a runnable advisable operation for the server. Each instance is wired to a new
 * ServerProcessProxy made from the given services, the repository root's item id and the acting
 * contributor. The three constructors differ in whether operation data is passed and whether a
 * target process area is given. shouldThrowPermissionDeniedException returns true for this class.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.IAbstractScmService;

public class ServerAdvisableOperation extends RunnableAdvisableOperation {

    /**
     * Passes the operation data and item through, with the last three superclass arguments null.
     * Reading the repository root and building the proxy can both throw TeamRepositoryException.
     */
    public ServerAdvisableOperation(IAbstractScmService service,
            IProcessServerService processService, IRepositoryItemService itemService,
            IScmQueryService scmQueryService, IContributorHandle contributor,
            String operationId, Object operationData, IItem item)
            throws TeamRepositoryException {
        super(operationId, operationData, item, new ServerProcessProxy(itemService
                .getRepositoryRoot().getItemId(), service, processService, itemService,
                scmQueryService, contributor), null, null, null);
    }

    /**
     * Same as the constructor above, but with the operation data fixed to null.
     */
    public ServerAdvisableOperation(IAbstractScmService service,
            IProcessServerService processService, IRepositoryItemService itemService,
            IScmQueryService scmQueryService, IContributorHandle contributor,
            String operationId, IItem item)
            throws TeamRepositoryException {
        super(operationId, null, item, new ServerProcessProxy(itemService
                .getRepositoryRoot().getItemId(), service, processService, itemService,
                scmQueryService, contributor), null, null, null);
    }

    /**
     * Parameters arrive as target area, item, data but are passed on as data, item, proxy, target,
     * using the superclass constructor with one trailing null.
     */
    public ServerAdvisableOperation(IAbstractScmService service,
            IProcessServerService processService, IRepositoryItemService itemService,
            IScmQueryService scmQueryService, IContributorHandle contributor,
            String operationId, IProcessArea tgt, IItem item, Object data)
            throws TeamRepositoryException {
        super(operationId, data, item, new ServerProcessProxy(itemService
                .getRepositoryRoot().getItemId(), service, processService, itemService,
                scmQueryService, contributor), tgt, null);
    }

    public boolean shouldThrowPermissionDeniedException() {
        return true;
    }

}
