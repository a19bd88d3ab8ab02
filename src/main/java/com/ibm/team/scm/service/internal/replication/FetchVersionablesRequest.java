/*
 * Replication request that loads the full states of a list of versionable handles through
 * IScmItemService.fetchStates with COMPLETE. The handles are sent in slices of at most 2048 and
 * the answer is wrapped in a FetchVersionablesResult. States that come back null are dropped, so
 * the result can be shorter than the handle list and its positions need not match the handles.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.ArrayList;
import java.util.List;

public class FetchVersionablesRequest extends AbstractReplicationRequest {
	
	private final List<IVersionableHandle> handles;

	public FetchVersionablesRequest(List<IVersionableHandle> handles) {
		this.handles = handles;
	}

	public List<IVersionableHandle>  getHandles() {
		return handles;
	}

	public IRemoteReplicationResponse handleRequest(ScmTransactionContext rtc) throws TeamRepositoryException {
		return new FetchVersionablesResult(fetchVersionables(getHandles(), rtc));
	}
	
	private List<IVersionable> fetchVersionables(List<IVersionableHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {
		List<IVersionable> result = new ArrayList<IVersionable>(handles.size());
		// fetch in batches of at most 2048 handles
		int left = handles.size();
		// For example, 5000 handles are fetched as sublists 0 to 2048, 2048 to 4096 and 4096 to
		// 5000 (904 handles). An empty list skips the loop and returns an empty result.
		for (int i = 0; left > 0; i++) {
			int from = i * 2048;
			int size = Math.min(2048, left);
			for (IVersionable item : fetchBoundedVersionables(handles.subList(from, from + size), rtc)) {
				if (item != null) {
					result.add(item);
				}
			}
			left -= size;
		}
		return result;
	}
	
	private IVersionable[] fetchBoundedVersionables(List<IVersionableHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {
		return rtc.service(IScmItemService.class).fetchStates(handles.toArray(new IVersionableHandle[handles.size()]), IScmItemService.COMPLETE);
	}
	

	public int getType() {
		return ReplicationMarshaller.FETCH_VERSIONABLES_REQUEST;
	}

}
