/*
 * Holds the replicated state of one component in a workspace: its id, entry handle, basis baseline
 * and the change sets after that basis. It also holds one of two history forms. The first
 * constructor stores recent history-graph node strings and historic basis entries and leaves
 * changeHistory null. The second stores change-history handles and leaves the other two null.
 * Callers therefore have to know which form they hold. Getters return the stored lists as they
 * are, without copying.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;

import java.util.List;

/**
 * Description for a component in a workspace.
 */
public class WorkspaceComponentDescription
{
	private final UUID componentId;
	private final ComponentEntryHandle componentEntry;
	private final BaselineHandle basis;
	private final List<ChangeSetHandle> changeSetsAfterBasis;
	/**
	 * Set only by the second constructor; null in descriptions built by the first.
	 */
	private final List<ChangeHistoryHandle> changeHistory;
	/**
	 * Set only by the first constructor; null in the change-history form.
	 */
	private final List<String> recentHistoryNodes;
	/**
	 * Set only by the first constructor, alongside recentHistoryNodes.
	 */
	private final List<HistoricBasisEntry> recentHistoricBasisEntries;

	/**
	 * The form used by the request handler and by the marshaller's current-layout path.
	 */
	public WorkspaceComponentDescription(UUID componentId, ComponentEntryHandle componentEntry, BaselineHandle basis, List<ChangeSetHandle> changeSetsAfterBasis,
			List<String> recentNodes, List<HistoricBasisEntry> recentHistoricBasisEntries)
	{
		super();
		this.componentId = componentId;
		this.componentEntry = componentEntry;
		this.basis = basis;
		this.changeSetsAfterBasis = changeSetsAfterBasis;
		this.recentHistoryNodes = recentNodes;
		this.recentHistoricBasisEntries = recentHistoricBasisEntries;
		this.changeHistory = null;
	}
	
	/**
	 * The form produced by the marshaller's compatibility path for older client configurations.
	 */
	public WorkspaceComponentDescription(UUID componentId, ComponentEntryHandle componentEntry, BaselineHandle basis,
				List<ChangeSetHandle> changeSetsAfterBasis, List<ChangeHistoryHandle> changeHistory)
	{
		super();
		this.componentId = componentId;
		this.componentEntry = componentEntry;
		this.basis = basis;
		this.changeSetsAfterBasis = changeSetsAfterBasis;
		this.changeHistory = changeHistory;
		this.recentHistoryNodes = null;
		this.recentHistoricBasisEntries = null;
	}
	
	public UUID getComponentId()
	{
		return componentId;
	}

	public BaselineHandle getBasis()
	{
		return basis;
	}

	public List<ChangeSetHandle> getChangeSetsAfterBasis()
	{
		return changeSetsAfterBasis;
	}

	/**
	 * Reads the recentHistoryNodes field; returns null for descriptions built by the second
	 * constructor.
	 */
	public List<String> getRecentHistoryGraphNodes()
	{
		return recentHistoryNodes;
	}
	
	public List<HistoricBasisEntry> getRecentHistoricBasisEntries()
	{
	    return recentHistoricBasisEntries;
	}

	public ComponentEntryHandle getComponentEntry()
	{
		return componentEntry;
	}

	public List<ChangeHistoryHandle> getChangeHistory()
	{
		return changeHistory;
	}

}
