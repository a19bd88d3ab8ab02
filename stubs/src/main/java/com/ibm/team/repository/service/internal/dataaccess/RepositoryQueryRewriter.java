// Stand-in for the host platform: rewrites the logical table and column names in SQL into their
// names in the database, using the given schemas.
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.service.internal.rdbmodel.Schema;

public class RepositoryQueryRewriter {

    private final Schema[] schemas;

    public RepositoryQueryRewriter(Schema[] schemas) {
        this.schemas = schemas.clone();
    }

}
