package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.util.Map;

/**
 * Factory for creating wrapped services for the service provider registry that
 * record the dependent component ID
 * 
 */
public class VersionedContentServiceWrapperFactory implements IServiceProviderWrapperFactory<IServerSideVersionedContentService> {
  public VersionedContentServiceWrapperFactory() {
  }

  public IServerSideVersionedContentService createWrappedService(IServerSideVersionedContentService service, Map prerequisiteServices,
      String dependentComponentId) {
    // Each dependent component gets its own wrapper, which records that component's ID around the
    // shared service.
    return new ComponentSpecificVersionedContentService(dependentComponentId, service);
  }
}
