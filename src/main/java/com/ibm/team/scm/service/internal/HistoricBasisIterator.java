/*
 * Yields a component's basis history newest first. If the component entry's last operation is a
 * basis operation, an entry built from it comes first; after that come pages of stored entries
 * read from the SCM mediator in descending index order. hasNext either fills the pending slot or
 * opens a page, and next takes from one of them and stores the returned index in lastIndex so that
 * later pages start at or below it. close releases only the current page iterator.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.NoSuchElementException;

/**
 * Iterates over the historic basis operations.  If the component entry's
 * last operation is a basis operation it is returned first, then the
 * historic entries with basis hashes are returned in descending order.
 */
public class HistoricBasisIterator implements Merger.ScmIterator<HistoricBasisEntry> {

	private final ScmTransactionContext scmTransactionContext;

	private final UUID workspaceUUID, componentUUID;
	private Merger.ScmIterator<HistoricBasisEntry> iterator = null;
	private ComponentEntry componentEntry;
	private HistoricBasisEntry historicBasisEntry;
	private long lastIndex = 0;
	/**
	 * Page size passed to the mediator; the two-argument constructor keeps this default.
	 */
	private int maxResults = 2048;

	public HistoricBasisIterator(ScmTransactionContext scmTransactionContext, ComponentEntry componentEntry) {
		this.scmTransactionContext = scmTransactionContext;
		this.componentEntry = componentEntry;
		this.workspaceUUID = componentEntry.getWorkspace().getItemId();
		this.componentUUID = componentEntry.getComponent().getItemId();
	}

	public HistoricBasisIterator(ScmTransactionContext scmTransactionContext, ComponentEntry componentEntry, int maxResults) {
        this.scmTransactionContext = scmTransactionContext;
        this.componentEntry = componentEntry;
        this.workspaceUUID = componentEntry.getWorkspace().getItemId();
        this.componentUUID = componentEntry.getComponent().getItemId();
        this.maxResults = maxResults;
    }

    @Override
	public boolean hasNext(int desiredMax) throws TeamRepositoryException {
		// A built entry that has not been returned yet makes repeated hasNext calls give the same
		// answer.
		if (historicBasisEntry != null) {
			return true;
		}
		if (componentEntry != null && HistoricEntry.isBasisOperation(componentEntry.getLastOperation())) {
			historicBasisEntry = (HistoricBasisEntry) HistoricEntry.createHistoricEntry(scmTransactionContext, componentEntry, HistoricEntry.toKind(componentEntry.getLastOperation()));
			// Clearing componentEntry means the last-operation entry is produced at most once.
			componentEntry = null;
			return true;
		}

		if ( iterator == null) {
			// When nothing has been returned yet, Long.MAX_VALUE starts the descending scan at the
			// top. If the last-operation entry was returned first, the scan starts at that entry's
			// index.
			long start = lastIndex > 0 ? lastIndex : Long.MAX_VALUE;
			iterator = scmTransactionContext.getScmMediator().getHistoricEntryWithBasisHashIterator(workspaceUUID, componentUUID, start , IScmDataMediator.Direction.DESCENDING, maxResults);
			return iterator.hasNext(desiredMax);
		}


		if( iterator.hasNext(desiredMax)) {
			return true;
		} else if (lastIndex > 0) {
			// fetch the next page below the last returned index
			iterator.close();
			// Example: if the exhausted page last returned index 500, the next page starts at 499.
			// Resetting lastIndex to 0 makes an empty page end the iteration instead of refetching
			// the same range.
			iterator = scmTransactionContext.getScmMediator().getHistoricEntryWithBasisHashIterator(workspaceUUID, componentUUID, lastIndex - 1, IScmDataMediator.Direction.DESCENDING, maxResults);
			lastIndex = 0;
			return iterator.hasNext(desiredMax);
		}
		return false;
	}

	@Override
	public HistoricBasisEntry next(int desiredMax) throws TeamRepositoryException {
		if (!hasNext(desiredMax)) {
			throw new NoSuchElementException();
		}

		HistoricBasisEntry result = null;

		if (historicBasisEntry != null) {
			result =  historicBasisEntry;
			historicBasisEntry = null;
		} else {
			result =  iterator.next(desiredMax);
		}
		// Recording the index here is what lets hasNext resume below it.
		lastIndex = result.getIndex();
		return result;
	}

	@Override
	public void close() throws TeamRepositoryException {
		if (iterator != null) {
			iterator.close();
		}
	}
}
