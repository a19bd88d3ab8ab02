// Stand-in for the source-control API library: data-transfer object ServiceConfigurationProvider.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface ServiceConfigurationProvider {
    Factory FACTORY = new Factory();

    /** Creates the providers of configurations: of a component in a workspace, or of a baseline. */
    final class Factory {
        public ServiceConfigurationProvider create(IWorkspaceHandle workspace, IComponentHandle component) {
            ConfigurationProvider provider = ScmDtoFactory.eINSTANCE.createConfigurationProvider();
            WorkspaceComponentPair pair = ScmDtoFactory.eINSTANCE.createWorkspaceComponentPair();
            pair.setWorkspace(workspace);
            pair.setComponent(component);
            provider.setWorkspaceComponentPair(pair);
            return provider;
        }

        public ServiceConfigurationProvider create(IBaselineHandle baseline) {
            ConfigurationProvider provider = ScmDtoFactory.eINSTANCE.createConfigurationProvider();
            provider.setBaseline(baseline);
            return provider;
        }
    }
}
