/*
 * Bundles a query service and a transaction service into one immutable object, so both can be
 * passed as a single context argument.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;

public class CacheQueryContext {
    public final IServerQueryService querySvc;
    public final ITransactionService txnSvc;
    
    public CacheQueryContext(IServerQueryService querySvc, ITransactionService txnSvc){
        this.querySvc = querySvc;
        this.txnSvc = txnSvc;
    }
}
