// Stand-in for the host platform: the model side of a helper, an object held inside an item and
// identified within it by its internal id.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.UUID;

public interface Helper extends EObject {

    UUID getInternalId();

    void setInternalId(UUID internalId);
}
