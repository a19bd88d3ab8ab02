// Stand-in for the host platform: the service that holds the repository's own schema.
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.internal.rdbmodel.Schema;

public interface IPersistentMappingService {

    Schema getSchema();
}
