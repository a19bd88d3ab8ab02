package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentDeltaReport;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Performs the component replacement on the workspace configuration, records conflict and regular
 * state changes, rebuilds the entry's conflicts and updates the report. The boolean arrays are
 * one-element holders, so only index 0 is read.
 */
class WorkspaceUtils$6 implements RepositoryRunnable {
	private final ScmTransactionContext rtc;
	private final ConfigurationHandle oldConfig;
	private final ConfigurationHandle seedConfiguration;
	private final boolean mayFormBasis;
	private final Map conflictAdditions;
	private final Map conflictDeletions;
	private final Map conflictModifications;
	private final ComponentEntry wce;
	private final String seedGN;
	private final IBaselineHandle seedBasis;
	private final List existingConflicts;
	private final Workspace workspace;
	private final IComponentHandle component;
	private final UpdateReport result;
	private final ComponentStateSummary beforeState;
	private final boolean requireDetails;
	private final boolean[] shouldUpdateCurrentPortState;
	private final boolean[] shouldUpdatePendingPortState;
	private final List additions;
	private final List deletions;
	private final List updates;

	WorkspaceUtils$6(ScmTransactionContext rtc,
			ConfigurationHandle oldConfig,
			ConfigurationHandle seedConfiguration, boolean mayFormBasis,
			Map conflictAdditions, Map conflictDeletions,
			Map conflictModifications, ComponentEntry wce, String seedGN,
			IBaselineHandle seedBasis, List existingConflicts,
			Workspace workspace, IComponentHandle component,
			UpdateReport result, ComponentStateSummary beforeState,
			boolean requireDetails, boolean[] shouldUpdateCurrentPortState,
			boolean[] shouldUpdatePendingPortState, List additions,
			List deletions, List updates) {
		this.rtc = rtc;
		this.oldConfig = oldConfig;
		this.seedConfiguration = seedConfiguration;
		this.mayFormBasis = mayFormBasis;
		this.conflictAdditions = conflictAdditions;
		this.conflictDeletions = conflictDeletions;
		this.conflictModifications = conflictModifications;
		this.wce = wce;
		this.seedGN = seedGN;
		this.seedBasis = seedBasis;
		this.existingConflicts = existingConflicts;
		this.workspace = workspace;
		this.component = component;
		this.result = result;
		this.beforeState = beforeState;
		this.requireDetails = requireDetails;
		this.shouldUpdateCurrentPortState = shouldUpdateCurrentPortState;
		this.shouldUpdatePendingPortState = shouldUpdatePendingPortState;
		this.additions = additions;
		this.deletions = deletions;
		this.updates = updates;
	}

	public Object run(IProgressMonitor mon) throws TeamRepositoryException {
		// The configuration is overwritten with the seed before any changes are added, so that the
		// change sets below are recorded against the replaced configuration.
		this.rtc
				.overwriteConfiguration(this.oldConfig,
						this.seedConfiguration, this.mayFormBasis);
		// The conflict changes are recorded only when at least one of the three conflict maps is
		// non-empty; when all are empty this call is skipped.
		if (this.conflictAdditions.size() + this.conflictDeletions.size()
				+ this.conflictModifications.size() > 0) {
			this.rtc.addConfigurationChanges(this.oldConfig,
					new IFinalizedStateSelections() {
						public Collection<StateSelection> getAdditions() {
							return WorkspaceUtils$6.this.conflictAdditions
									.values();
						}

						public Collection<StateSelection> getModifications() {
							return WorkspaceUtils$6.this.conflictModifications
									.values();
						}

						public Collection<StateSelection> getDeletions() {
							return WorkspaceUtils$6.this.conflictDeletions
									.values();
						}
					});
		}
		this.rtc.addConfigurationChanges(this.oldConfig,
				new IFinalizedStateSelections() {
					public Collection<StateSelection> getAdditions() {
						return WorkspaceUtils$6.this.additions;
					}

					public Collection<StateSelection> getDeletions() {
						return WorkspaceUtils$6.this.deletions;
					}

					public Collection<StateSelection> getModifications() {
						return WorkspaceUtils$6.this.updates;
					}
				});
		// The component entry is replaced before its working copy is taken, so the conflict list
		// below is edited on the replaced entry.
		WorkspaceUtils.replaceComponentEntry(this.wce, this.seedGN,
				(BaselineHandle) this.seedBasis, true, this.rtc);

		ComponentEntry wceWC = this.rtc.getWorkingCopy(
				this.wce, HistoricEntry.OperationKind.REPLACE_COMPONENT);
		// Clearing first and then adding means the entry ends up with exactly existingConflicts
		// and nothing left over from the seed.
		wceWC.getConflicts().clear();
		wceWC.getConflicts().addAll(this.existingConflicts);
		WorkspaceUtils.unsetCurrentChangeSets(this.workspace, this.component,
				this.rtc);

		ScmServiceInternal.updateComponentStateSummary(this.result, wceWC,
				this.beforeState, false, !this.requireDetails, true,
				this.shouldUpdateCurrentPortState[0],
				this.shouldUpdatePendingPortState[0], 0L,
				HistoricEntry.OperationKind.REPLACE_COMPONENT, this.rtc);

		// Adds a component delta with kind 3 for this component after the summary has been
		// updated.
		this.result.getComponentDeltas().add(
				IComponentDeltaReport.FACTORY.create(3, this.component));

		return this.result;
	}
}
