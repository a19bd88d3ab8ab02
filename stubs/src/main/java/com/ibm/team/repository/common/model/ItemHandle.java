// Stand-in for the host platform: the model side of an item handle (an EMF object carrying ids).
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public interface ItemHandle extends IItemHandle, EObject {

    void setItemId(UUID itemId);

    void setStateId(UUID stateId);

    boolean isImmutable();

    void setImmutable(boolean immutable);

    void setFullState(IItem fullState);
}
