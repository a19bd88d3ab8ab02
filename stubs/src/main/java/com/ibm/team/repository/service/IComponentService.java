// Stand-in for the host platform: knows the components (model packages) the server runs.
package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EPackage;

public interface IComponentService {

    /** The version of the model that the server runs for {@code ePackage}. */
    String getModelVersion(EPackage ePackage);
}
