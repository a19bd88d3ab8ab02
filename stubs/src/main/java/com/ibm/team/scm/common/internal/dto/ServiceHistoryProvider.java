// Stand-in for the source-control API library: data-transfer object ServiceHistoryProvider.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;

/**
 * FACTORY builds each provider through the DTO factory and sets exactly one source: a
 * workspace-component pair, a baseline, a change history or a graph node id.
 */
public interface ServiceHistoryProvider {
    Factory FACTORY = new Factory();

    /** Creates the providers of histories: of a component in a workspace, of a baseline, of a history or of a graph node. */
    final class Factory {
        public ServiceHistoryProvider create(IWorkspaceHandle workspace, IComponentHandle component) {
            HistoryProvider provider = ScmDtoFactory.eINSTANCE.createHistoryProvider();
            WorkspaceComponentPair pair = ScmDtoFactory.eINSTANCE.createWorkspaceComponentPair();
            pair.setWorkspace(workspace);
            pair.setComponent(component);
            provider.setWorkspaceComponentPair(pair);
            return provider;
        }

        public ServiceHistoryProvider create(IBaselineHandle baseline) {
            HistoryProvider provider = ScmDtoFactory.eINSTANCE.createHistoryProvider();
            provider.setBaseline(baseline);
            return provider;
        }

        public ServiceHistoryProvider create(ChangeHistoryHandle changeHistory) {
            HistoryProvider provider = ScmDtoFactory.eINSTANCE.createHistoryProvider();
            provider.setChangeHistory(changeHistory);
            return provider;
        }

        public ServiceHistoryProvider create(String graphNodeId) {
            HistoryProvider provider = ScmDtoFactory.eINSTANCE.createHistoryProvider();
            provider.setGraphNodeId(graphNodeId);
            return provider;
        }
    }
}
