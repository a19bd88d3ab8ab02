// Stand-in for the host platform: what the data mediators of the relational storage depend on.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.db.provider.IDbProvider;

public class MediatorDependencies {

    private final IDbProvider dbProvider;
    private final boolean usingHashValuesForJPIURLS;

    public MediatorDependencies(IDbProvider dbProvider, boolean usingHashValuesForJPIURLS) {
        this.dbProvider = dbProvider;
        this.usingHashValuesForJPIURLS = usingHashValuesForJPIURLS;
    }

    public IDbProvider getDbProvider() {
        return dbProvider;
    }

    public boolean isUsingHashValuesForJPIURLS() {
        return usingHashValuesForJPIURLS;
    }
}
