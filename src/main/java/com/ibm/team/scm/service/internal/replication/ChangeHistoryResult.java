/*
 * Holds the answer to a change history request: the component, plus a list holding either graph
 * node hash strings or item handles.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.List;

/**
 * Return changeset history up to a specific version.
 */
public class ChangeHistoryResult extends AbstractReplicationResult implements IRemoteReplicationResponse {

	private final IComponentHandle componentHandle;
	private final List<?> nodes;
	
	public ChangeHistoryResult(IComponentHandle componentHandle, List<?> nodes) {
		this.componentHandle = componentHandle;
		this.nodes = nodes;
	}

	@Override
	public int getType() {
		return ReplicationMarshaller.CHANGE_HISTORY_RESULT;
	}
	
	/**
	 * Tells the marshaller how to encode the list by looking only at its first element. An empty
	 * list or a String first element gives STRING, and anything else gives ITEM_HANDLE.
	 */
	public int getItemType() {
		if(nodes.size() == 0)
			return ReplicationMarshaller.STRING;
		
		Object testObject = nodes.get(0); 
		if(testObject instanceof String)
			return ReplicationMarshaller.STRING;
		
		return ReplicationMarshaller.ITEM_HANDLE;
	}
	
	public Merger.ScmIterator<String> getGraphNodeIterator() {
		// The iterator ignores desiredMax and walks the list in order, casting each element to
		// String. Calling next past the end throws IllegalStateException, and close does nothing.
		return new Merger.ScmIterator<String>() {
			private int nextNode = 0;
			
			@Override
			public boolean hasNext(int desiredMax) throws TeamRepositoryException {
				if(nodes.size() > nextNode)
					return true;
				return false;
			}

			@Override
			public String next(int desiredMax) throws TeamRepositoryException {
				if(nodes.size() <= nextNode)
					throw new IllegalStateException();
				
				return (String)nodes.get(nextNode++);
			}

			@Override
			public void close() throws TeamRepositoryException {
				//Nothing to do here
			}
		};
	}

	public IComponentHandle getComponentHandle() {
		return componentHandle;
	}

	@SuppressWarnings("unchecked")
	public List<String> getGraphNodes() {
		return (List<String>) nodes;
	}
	
	public List<?> getChanges() {
		return nodes;
	}
	
}
