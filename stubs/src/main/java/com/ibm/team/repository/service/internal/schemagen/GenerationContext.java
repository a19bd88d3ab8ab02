// Stand-in for the host platform: what schema generation for one component needs: the database
// provider and the mapper of model data types onto its column types.
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.db.provider.IDbProvider;

public class GenerationContext {

    private final TypeMapper mapper;

    public GenerationContext(IDbProvider provider) {
        this.mapper = new TypeMapper(provider);
    }

    public TypeMapper getMapper() {
        return mapper;
    }
}
