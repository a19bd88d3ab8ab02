/*
 * Holds a target workspace, the context whose history was applied to it and the update report for
 * that change, and returns each stored reference unchanged through
 * IChangeHistoryModificationDelta.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.process.IChangeHistoryModificationDelta;

public class ChangeHistoryModificationDelta implements IChangeHistoryModificationDelta {

	final IWorkspaceHandle workspace;
	final IContextHandle source;
	final UpdateReport updateReport;

	public ChangeHistoryModificationDelta(IWorkspaceHandle targetWorkspace, IContextHandle source, UpdateReport report) {
		this.updateReport = report;
		this.source = source;
		this.workspace = targetWorkspace;
	}

	public IWorkspaceHandle getTargetWorkspace() {
		return workspace;
	}

	public IContextHandle getHistorySource() {
		return source;
	}

	/**
	 * The UpdateReport is exposed through its IUpdateReport interface, with no copy made.
	 */
	public IUpdateReport getUpdateReport() {
		return updateReport;
	}

}
