/*
 * Service that builds component metadata providers from services it looks up, plus the package URI
 * each request names.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;

public class ScmMetadataProviderFactory extends AbstractService implements IComponentMetadataProviderFactoryService {

    /**
     * Builds a new ScmVerticalMetadataProvider2 on every call, passing the manager, mapping,
     * counter, distributed-operation and cache-properties services in that order; nothing is kept
     * between calls.
     */
    public IComponentMetadataProvider createProvider(String packageURI) {
        return new ScmVerticalMetadataProvider2(
                getService(IComponentMetadataProviderManagerService.class),
                getService(IMappingService.class),
                getService(ICounterService.class),
                getService(IDistributedOperationService.class),
                getService(ICachePropertiesService.class),
                packageURI);
    }

}
