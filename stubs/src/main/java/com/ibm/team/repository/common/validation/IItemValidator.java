// Stand-in for the host platform: checks an item against the constraints of its model (required
// values, multiplicities, value types) before it is saved.
package com.ibm.team.repository.common.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.Diagnostician;

import com.ibm.team.repository.common.IItem;

public interface IItemValidator {

    IItemValidator INSTANCE = new IItemValidator() {
        public IStatus validateConstraints(IItem item) {
            return BasicDiagnostic.toIStatus(Diagnostician.INSTANCE.validate((EObject) item));
        }
    };

    /** OK, or a status that names each broken constraint. */
    IStatus validateConstraints(IItem item);
}
