// Stand-in for the host platform: the model side of a process area, with its setters.
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.model.Auditable;

public interface ProcessArea extends Auditable, ProcessAreaHandle, IProcessArea {

    void setName(String name);

    boolean isArchived();

    void setArchived(boolean archived);
}
