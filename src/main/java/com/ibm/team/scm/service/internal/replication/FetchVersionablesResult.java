/*
 * Response that copies the fetched versionables into its own list. It keeps only elements that are
 * IVersionable, so nulls and any other objects are dropped.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.scm.common.IVersionable;

import java.util.ArrayList;
import java.util.List;

public class FetchVersionablesResult extends AbstractReplicationResult implements IRemoteReplicationResponse {

	private final List<IVersionable> items;
	
	public FetchVersionablesResult(List result) {
		super();
		this.items = new ArrayList<IVersionable>(result.size());
		for (Object item : result) {
			if (item instanceof IVersionable) {
				items.add((IVersionable) item);
			}
		}
	}
	
	public List<IVersionable> getItems() {
		return items;
	}
	

	public int getType() {
		return ReplicationMarshaller.FETCH_VERSIONABLES_RESULT;
	}

	
}
