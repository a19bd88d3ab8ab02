// Stand-in for the host platform: checks a component's data in the repository for corruption.
package com.ibm.team.repository.service.verifiers;

import org.eclipse.core.runtime.IStatus;

public interface IRepositoryVerifier {

    /** Checks a sample of the data, {@code percentage} tenths of it (1 to 10). */
    IStatus verify(int percentage);
}
