// Stand-in for the source-control API library: data-transfer object PermissionContextProvider.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;

public interface PermissionContextProvider extends IPermissionContextProvider {
    void setReadContext(IAuditableHandle value);
    int getFlags();
    void setFlags(int value);
    /** @return whether flag 1 is set exactly when a read context is given */
    boolean isValid();
}
