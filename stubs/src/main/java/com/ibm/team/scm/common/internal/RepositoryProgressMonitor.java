// Stand-in for the source-control API library: the model side of
// a progress monitor kept as an item, so that a client can follow and cancel a long operation.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;

public interface RepositoryProgressMonitor extends SimpleItem, RepositoryProgressMonitorHandle, IRepositoryProgressMonitor {

    boolean isCancelled();

    void setCancelled(boolean value);

    String getMessage();

    void setMessage(String value);

    Timestamp getCreated();

    void setCreated(Timestamp value);

    IProgressMonitor getWrappedMonitor();

    void setWrappedMonitor(IProgressMonitor value);
}
