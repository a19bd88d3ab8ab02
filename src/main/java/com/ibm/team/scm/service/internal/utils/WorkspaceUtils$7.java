package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.service.internal.DeltaHelper;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.process.LazyReplacementComparisonSource;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Builds the change history delta for a component replacement lazily, then runs the replacement
 * either through the stream modification advisors or directly.
 */
class WorkspaceUtils$7 implements RepositoryRunnable {
	private final Workspace workspace;
	private final LazyReplacementComparisonSource deltaSrc;
	private final UpdateReport result;
	private final boolean requireDetails;
	private final ScmTransactionContext rtc;
	private final IScmDeltaSource[] operands;
	private final RepositoryRunnable doReplace;
	private final ComponentEntry wce;
	private final ConfigurationHandle oldConfig;
	private final ConfigurationHandle seedConfiguration;

	WorkspaceUtils$7(Workspace workspace,
			LazyReplacementComparisonSource deltaSrc, UpdateReport result,
			boolean requireDetails, ScmTransactionContext rtc,
			IScmDeltaSource[] operands, RepositoryRunnable doReplace,
			ComponentEntry wce, ConfigurationHandle oldConfig,
			ConfigurationHandle seedConfiguration) {
		this.workspace = workspace;
		this.deltaSrc = deltaSrc;
		this.result = result;
		this.requireDetails = requireDetails;
		this.rtc = rtc;
		this.operands = operands;
		this.doReplace = doReplace;
		this.wce = wce;
		this.oldConfig = oldConfig;
		this.seedConfiguration = seedConfiguration;
	}

	public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
		LazyChangeModificationHistoryDelta changeHistoryDelta = new LazyChangeModificationHistoryDelta(
				this.workspace, this.deltaSrc.getSource(), this.result) {
			// Runs only when the delta is first needed: it compares the change history of the old
			// and seed configurations for the entry's component and writes the outcome into
			// result.
			protected void generate() throws TeamRepositoryException {
				ConfigurationUtils.compareChangeHistoryConfigurations(
						WorkspaceUtils$7.this.wce.getComponent(),
						WorkspaceUtils$7.this.oldConfig,
						WorkspaceUtils$7.this.seedConfiguration,
						WorkspaceUtils$7.this.result, WorkspaceUtils$7.this.rtc);
			}
		};
		if (this.requireDetails) {
			// Forces the lazy delta to generate now when details are requested, so that result
			// holds the change history comparison even when no advisor reads it.
			changeHistoryDelta.getUpdateReport();
		}
		// Only streams pass through the change history modification advisors, which are given
		// doReplace to run; other workspaces run it straight away.
		if (this.workspace.isStream()) {
			ProcessUtils
					.runAdvisorsFor(
							"com.ibm.team.scm.service.changehistory.modification",
							this.workspace,
							DeltaHelper
									.getChangeHistoryModificationDeltas(
											changeHistoryDelta,
											Collections
													.singleton("com.ibm.team.scm.server.modifyStream/modify/stream/components/replace"),
											this.rtc, this.operands[0]),
							this.doReplace, this.rtc);
		} else {
			// A null monitor is passed here, so doReplace must not depend on having a progress
			// monitor.
			this.doReplace.run(null);
		}
		return this.result;
	}
}
