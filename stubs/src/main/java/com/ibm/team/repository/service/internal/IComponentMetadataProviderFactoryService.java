// Stand-in for the host platform: creates the metadata provider of a component's model package.
package com.ibm.team.repository.service.internal;

public interface IComponentMetadataProviderFactoryService {

    IComponentMetadataProvider createProvider(String packageURI);
}
