// Stand-in for the source-control API library: data-transfer object IComponentOpDescriptor.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;

public interface IComponentOpDescriptor {
    IComponentHandle getComponent();
    int getKind();
    Factory FACTORY = new Factory();

    IContextHandle getReplaceOrAddSeed();
    boolean requiresDetailedReport();

    /** Creates the descriptors of component operations: kind 1 adds, 2 drops, 3 replaces. */
    final class Factory {
        public IComponentOpDescriptor addComponent(IComponentHandle component, boolean detailedReport) {
            return create(1, component, null, detailedReport);
        }

        public IComponentOpDescriptor addComponent(IComponentHandle component, IWorkspaceHandle seed, boolean detailedReport) {
            return create(1, component, seed, detailedReport);
        }

        public IComponentOpDescriptor addComponent(IComponentHandle component, IBaselineHandle seed, boolean detailedReport) {
            return create(1, component, seed, detailedReport);
        }

        public IComponentOpDescriptor dropComponent(IComponentHandle component, boolean detailedReport) {
            return create(2, component, null, detailedReport);
        }

        public IComponentOpDescriptor replaceComponent(IComponentHandle component, IContextHandle seed, boolean detailedReport) {
            return create(3, component, seed, detailedReport);
        }

        private static IComponentOpDescriptor create(int kind, IComponentHandle component, IItemHandle seed, boolean detailedReport) {
            ComponentOperationDescriptor op = ScmDtoFactory.eINSTANCE.createComponentOperationDescriptor();
            op.setKind(kind);
            op.setComponent(component);
            op.setSeed(seed);
            op.setRequiresDetailedReport(detailedReport);
            return op;
        }
    }
}
