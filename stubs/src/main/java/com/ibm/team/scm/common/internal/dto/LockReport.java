// Stand-in for the source-control API library: the locks held in one stream, by component.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a stream and a copy of the component lock list passed in.
 */
public class LockReport implements IStreamLockReport {
    private IWorkspaceHandle stream;

    private final List<IComponentLockReport> componentLocks;

    public LockReport(IWorkspaceHandle stream, List<IComponentLockReport> componentLocks) {
        this.stream = stream;
        this.componentLocks = new ArrayList<>(componentLocks);
    }

    @Override
    public List<IComponentLockReport> getComponentLocks() {
        return componentLocks;
    }

    public IWorkspaceHandle getStream() {
        return stream;
    }
}
