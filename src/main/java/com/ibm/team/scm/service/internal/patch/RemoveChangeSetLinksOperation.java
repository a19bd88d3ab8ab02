/*
 * Unlinks change sets from their port sources and returns the unlinked items the caller may read.
 * Run first checks read access on the given change sets and collects their distinct original port
 * sources. It then fetches the change sets related to those sources and clears the source and
 * original-source fields on each one's working copy.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.query.LocateChangeSetsOperation;
import com.ibm.team.scm.service.internal.query.LocateChangeSetsOperation.ChangeSetData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class RemoveChangeSetLinksOperation extends ScmServiceOperation {
	
	/**
	 * Caller-supplied handles; in run the same read validator checks them before any lookup.
	 */
	private IChangeSetHandle[] changeSets;
	
	public RemoveChangeSetLinksOperation(ScmTransactionContext rtc, IChangeSetHandle[] changeSets) {
		super(rtc);
		this.changeSets = changeSets;
	}

	@Override
	public Object run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(changeSets);
		//
		// Given a replicated change set, clear out the link to the original source as well as
		// all replicated change sets related to the original source change set.
		//
		Map<UUID, ChangeSetData> csData = LocateChangeSetsOperation.fetchChangeSetData(rtc, Arrays.asList(changeSets));
		// A set, so several inputs sharing one original source trigger a single related lookup for
		// it; inputs without an original port source add nothing.
		Set<UUID> originalSources = new HashSet<UUID>();
		for (Entry<UUID, ChangeSetData> entry : csData.entrySet()) {
			if (entry.getValue().getOriginalPortSource() != null) 
				originalSources.add(entry.getValue().getOriginalPortSource());
		}
		// Built before the branch so a call with no original sources still returns an empty list
		// rather than null.
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		if (!originalSources.isEmpty()) {
			Map<UUID, ChangeSetData> relatedChangeSetData = LocateChangeSetsOperation.fetchRelatedChangeSetData(rtc, new ArrayList<UUID>(originalSources));
			List<IChangeSetHandle> changeSetsToUnlink = new ArrayList<IChangeSetHandle>();
			for (Entry<UUID, ChangeSetData> entry : relatedChangeSetData.entrySet()) {
				changeSetsToUnlink.add(entry.getValue().getChangeSetHandle());
			}
			List<Item> changeSets = rtc.fetchLatest(changeSetsToUnlink);
			// Every related change set is unlinked, but only those the caller can read are returned.
			boolean[] readable = validator.validateManagedItems(changeSets.toArray(new IManagedItem[changeSets.size()]));
			// The readable flags are indexed in parallel with the fetched list, so with three
			// items flagged true, false, true all three are unlinked but only the first and third
			// are returned.
			for (int i = 0; i < changeSets.size(); i++) {
				Item item = changeSets.get(i);
				ChangeSet changeSet = (ChangeSet)rtc.getWorkingCopy(item);
				// Both the direct and original source id and type are reset.
				changeSet.setSourceId(null);
				changeSet.setSourceType(0);
				changeSet.setOriginalSourceId(null);
				changeSet.setOriginalSourceType(0);
				if (readable[i]) {
					result.getItems().add(item);
				}
			}
			return result;
		}
		// Reached only when no input had an original port source, returning the empty result.
		return result;

	}

}
