// Stand-in for the source-control API library: data-transfer object IPermissionContextProvider.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;

public interface IPermissionContextProvider {
    IAuditableHandle getReadContext();
    Factory FACTORY = new Factory();


    /** Creates permission context providers. */
    final class Factory {
        /** @return a provider without a read context */
        public IPermissionContextProvider createClear() {
            return ScmDto2Factory.eINSTANCE.createPermissionContextProvider();
        }
    }
}
