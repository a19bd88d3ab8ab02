// Stand-in for the host platform: wraps a service for each component that depends on it.
package com.ibm.team.repository.service;

import java.util.Map;

public interface IServiceProviderWrapperFactory<T> {

    T createWrappedService(T service, Map prerequisiteServices, String dependentComponentId);
}
