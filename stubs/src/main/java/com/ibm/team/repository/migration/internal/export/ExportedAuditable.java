// Stand-in for the host platform: an exported state of an item, with whether it was the current
// state.
package com.ibm.team.repository.migration.internal.export;

import org.eclipse.emf.ecore.EObject;

public interface ExportedAuditable extends EObject {

    EObject getItem();

    void setItem(EObject item);

    boolean isCurrent();

    void setCurrent(boolean current);
}
