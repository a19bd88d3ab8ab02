// Stand-in for the source-control API library: the plain implementation of ProcessAreaScope; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;

public class ProcessAreaScopeImpl implements ProcessAreaScope {
    private IAuditableHandle processArea;

    @Override
    public IAuditableHandle getProcessArea() {
        return processArea;
    }

    @Override
    public void setProcessArea(IAuditableHandle value) {
        this.processArea = value;
    }

    @Override
    public String getScopeType() {
        return "process_area_scope"; //$NON-NLS-1$
    }
}
