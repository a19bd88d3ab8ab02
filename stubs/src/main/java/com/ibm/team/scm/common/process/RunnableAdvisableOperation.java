// Stand-in for the source-control API library: an advisable operation that runs a block: the process
// (through a ProcessProxy) advises it and then runs the block, unless a ProcessOverride takes the
// place of the process, in which case the override validates the operation before the block runs.
package com.ibm.team.scm.common.process;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public class RunnableAdvisableOperation extends AdvisableOperation {

    private final IItem item;
    private final ProcessProxy proxy;
    private IProcessArea processArea;
    private RepositoryRunnable block;
    private String[] actions;
    private ProcessOverride processOverride;
    private IProcessArea[] secondaryProcessAreas;
    private String[] secondaryActionPaths;
    private Object returnValue;

    public RunnableAdvisableOperation(String operationId, Object operationData, IItem item, ProcessProxy proxy,
            IProcessArea processArea, String[] actions, RepositoryRunnable block) {
        this(operationId, operationData, item, proxy, processArea, actions);
        this.block = block;
    }

    public RunnableAdvisableOperation(String operationId, Object operationData, IItem item, ProcessProxy proxy,
            IProcessArea processArea, String[] actions) {
        super(operationId, operationData);
        this.item = item;
        this.proxy = proxy;
        this.processArea = processArea;
        this.actions = actions;
    }

    public void setBlock(RepositoryRunnable block) {
        this.block = block;
    }

    public void setAction(String[] actions) {
        this.actions = actions;
    }

    public void setProcessOverride(ProcessOverride processOverride) {
        this.processOverride = processOverride;
    }

    public void setSecondaryProcessAreas(IProcessArea[] areas) {
        this.secondaryProcessAreas = areas;
    }

    public void setSecondaryActionPaths(String[] paths) {
        this.secondaryActionPaths = paths;
    }

    /** The item the operation is about. */
    public IItem getItem() {
        return item;
    }

    /** The given target area, else the one found for the item when the operation was run. */
    @Override
    public IProcessArea getProcessArea() {
        return processArea;
    }

    @Override
    public IContributorHandle getContributor() {
        return proxy.getContributor();
    }

    /** Runs the block; its result is kept as the return value. */
    @Override
    public void execute(IProgressMonitor monitor) throws TeamRepositoryException {
        returnValue = block == null ? null : block.run(monitor);
    }

    /** What the block answered, or null before it ran. */
    public Object getReturnValue() {
        return returnValue;
    }

    public IOperationReport processExec() throws TeamRepositoryException {
        return processExec(false, null);
    }

    /**
     * Advises the operation and, unless {@code preview}, runs it. When the override applies, it
     * validates the operation (throwing when it is not allowed) in place of the process.
     */
    public IOperationReport processExec(boolean preview, IProgressMonitor monitor) throws TeamRepositoryException {
        if (processOverride != null && processOverride.shouldRun()) {
            IOperationReport report = processOverride.validate();
            if (!preview) {
                execute(monitor);
            }
            return report;
        }
        if (processArea == null && item != null) {
            processArea = proxy.getProcessArea(item, monitor);
        }
        return preview ? proxy.advise(this, monitor) : proxy.adviseAndExecute(this, monitor);
    }
}
