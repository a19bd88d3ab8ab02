// Stand-in for the host platform: knows the model version the server runs for each component's
// model package, from the configuration property named by the package's namespace URI (null when
// not set).
package com.ibm.team.repository.service.internal.memory;

import org.eclipse.emf.ecore.EPackage;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;

public class MemoryComponentService extends AbstractService implements IComponentService {

    public String getModelVersion(EPackage ePackage) {
        return getStringConfigProperty(ePackage.getNsURI());
    }
}
