// Stand-in for the source-control API library: a progress monitor kept as an item.
package com.ibm.team.scm.common;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.ScmPackage;

public interface IRepositoryProgressMonitor extends ISimpleItem, IRepositoryProgressMonitorHandle {

    IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getRepositoryProgressMonitorType();

    RepositoryMonitorFactory ITEM_FACTORY = new RepositoryMonitorFactory();

    boolean isCancelled();

    String getMessage();

    IProgressMonitor getWrappedMonitor();

    /** Creates progress monitor items that wrap a local monitor. */
    final class RepositoryMonitorFactory {

        public static final IItemType ITEM_TYPE = ScmPackage.eINSTANCE.getRepositoryProgressMonitorType();

        private RepositoryMonitorFactory() {
        }

        /** A new progress monitor item (not stored) that reports to {@code wrapped}. */
        public IRepositoryProgressMonitor createItem(IProgressMonitor wrapped) {
            RepositoryProgressMonitor item = (RepositoryProgressMonitor) ITEM_TYPE.createItem();
            item.setWrappedMonitor(wrapped);
            return item;
        }
    }
}
