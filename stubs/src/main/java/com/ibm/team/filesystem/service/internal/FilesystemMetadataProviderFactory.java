// Stand-in for the file-system plug-in: creates the metadata provider of its model package, wired
// with the services that the host registered.
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.counters.ICounterService;

public class FilesystemMetadataProviderFactory extends AbstractService implements IComponentMetadataProviderFactoryService {

    public IComponentMetadataProvider createProvider(String packageURI) {
        return new FilesystemMetadataProvider(getService(IComponentMetadataProviderManagerService.class),
                getService(IMappingService.class), getService(ICounterService.class),
                getService(IDistributedOperationService.class), packageURI);
    }
}
