/*
 * Caches versionable states by state id for one transaction context. fetchStates loads the given
 * handles in batches of at most 2048, and get then looks a state up, returning null for one not
 * fetched.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.IInternalScmItemService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionableStateCache {

	private final ScmTransactionContext rtc;
	private final Map<UUID, IVersionable> stateMap;
	
	public VersionableStateCache(ScmTransactionContext rtc, int sizeHint) {
		this.rtc = rtc;
		// A capacity of sizeHint * 4 / 3 lets sizeHint entries fit under HashMap's default 0.75
		// load factor; for example, 3000 gives 4000, and 4000 * 0.75 is 3000.
		this.stateMap = new HashMap<UUID, IVersionable>(sizeHint * 4 / 3);
	}
	
	public void fetchStates(List<IVersionableHandle> handles) throws TeamRepositoryException {
		int size  = handles.size();
		int left = size;
		int IVERSIONABLE_BATCH_SIZE = 2048;
		int from = 0;
		IInternalScmItemService scmItemService = rtc.scmItemService();
		while (left !=0) {
			// For 5000 handles the loop fetches 2048, 2048, then 904; an empty list makes no call
			// at all.
			int toFetch = Math.min(IVERSIONABLE_BATCH_SIZE, left);
			IVersionable[] states= scmItemService.fetchStatesTrusted(handles.subList(from, from + toFetch).toArray(new IVersionableHandle[toFetch]), IScmItemService.COMPLETE);
			// Null entries in the result are skipped, and a repeated state id keeps the state
			// fetched last.
			for (IVersionable v : states) {
				if (v != null)
					stateMap.put(v.getStateId(), v);
			}
			left -= toFetch;
			from += toFetch;
		}
	}
	
	public IVersionable get(UUID stateId) {
		return stateMap.get(stateId);
	}
}
