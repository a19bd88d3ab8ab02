// Stand-in for the host platform: the data mediator of a transaction on the relational storage,
// with the transaction's connection, the database provider and the per-class mediator services.
package com.ibm.team.repository.service.internal;

import java.sql.Connection;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;

public interface IRdbRepositoryDataMediator extends IRepositoryDataMediator {

    Connection getTxConnection();

    IDbProvider getProvider();

    IMediatorService serviceFor(EClass eClass);

    /** What the mediator services of the relational storage depend on. */
    MediatorDependencies getDependencies();
}
