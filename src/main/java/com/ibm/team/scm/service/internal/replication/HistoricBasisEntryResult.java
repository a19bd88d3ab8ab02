/*
 * Response carrying a component handle, a page of historic basis entries and the hash to start the
 * next page from. getHistoricBasisIterator lets the entries be read through the same ScmIterator
 * interface that HistoricBasisEntryRequest reads them from.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.List;

public class HistoricBasisEntryResult extends AbstractReplicationResult implements IRemoteReplicationResponse {

	private final IComponentHandle componentHandle;
	private final List<HistoricBasisEntry> basisEntries;
	private final String nextNode;
	
	public HistoricBasisEntryResult(IComponentHandle componentHandle, List<HistoricBasisEntry> entries, String nextNode) {
		super();
		this.componentHandle = componentHandle;
		this.basisEntries = entries;
		this.nextNode = nextNode;
	}
	
	public int getType() {
		return ReplicationMarshaller.HISTORIC_ENTRY_WRAPPER_RESULT;
	}
	
	public IComponentHandle getComponentHandle() {
		return componentHandle;
	}

	public List<HistoricBasisEntry> getHistoricBasisEntries() {
		return basisEntries;
	}
	
	public String getNextNodeHash() {
		return nextNode;
	}
	
	public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisIterator() {
		// Each call returns a new iterator that starts at index 0 of the in-memory list and
		// ignores desiredMax.
		return new Merger.ScmIterator<HistoricBasisEntry>() {
			private int nextEntry = 0;

			public boolean hasNext(int desiredMax) throws TeamRepositoryException {
				if (basisEntries.size() > nextEntry) {
					return true;
				}
				return false;
			}

			public HistoricBasisEntry next(int desiredMax) throws TeamRepositoryException {
				if (basisEntries.size() > nextEntry) {
					return basisEntries.get(nextEntry++);
				}
				// Reading past the last entry throws IllegalStateException, so callers must check
				// hasNext first.
				throw new IllegalStateException();
			}

			// Nothing to release, since the entries are already in memory.
			public void close() throws TeamRepositoryException {
			}
		};
	}

}
