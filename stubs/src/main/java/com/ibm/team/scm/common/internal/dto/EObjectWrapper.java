// Stand-in for the source-control API library: data-transfer object EObjectWrapper.
package com.ibm.team.scm.common.internal.dto;

import org.eclipse.emf.ecore.EObject;

public interface EObjectWrapper extends EObject {
    Object getTarget();
    void setTarget(Object value);
}
