/*
 * Walks a change history chain backwards, returning handles fetched in blocks of predecessors from
 * the SCM mediator. The constructor fetches the first block. hasNext fetches the next block only
 * when the current one is used up, starting from that block's last handle. An internal repository
 * error or an empty result ends the iteration, and a block shorter than requested marks the final
 * fetch.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ChangeHistoryIterator implements Iterator<ChangeHistoryHandle> {

    private final int blockSize;
    private static final ChangeHistoryHandle[] EMPTY_ARRAY = new ChangeHistoryHandle[0];
    private ScmTransactionContext rtc;
    private List<ChangeHistoryHandle> block;
    private ChangeHistoryHandle start;
    private int currentIndex;
    private boolean done = false;
    private boolean lastFetch = false;
    private boolean first = true;

    public ChangeHistoryIterator(ChangeHistoryHandle chh, ScmTransactionContext rtc, int blockSize)
    {
	super();
	start = chh;
	this.rtc = rtc;
	this.blockSize = blockSize+1; // add one because each following block repeats its start handle
	getNextBlock();
	first = false;
    }
    
    private void getNextBlock()
    {
	ChangeHistoryHandle[] retrievePredecessors = EMPTY_ARRAY;
	try {
	    retrievePredecessors = rtc.getScmMediator().retrievePredecessors(start, blockSize);
	} catch (InternalRepositoryException e) {
	    done = true;
	    lastFetch = true;
	    return;
	}
	// Later fetches begin with the previous block's last handle, so a single result there adds
	// nothing new.
	if (retrievePredecessors.length == (first? 0 : 1)) {
	    // nothing read for some reason
	    done = true;
	    lastFetch = true;
	    return;
	}
	List<ChangeHistoryHandle> asList = Arrays.asList(retrievePredecessors);
	// A short result means the chain has ended, so hasNext will not fetch again.
	if (asList.size() != blockSize) {
	    lastFetch = true;
	}
	block = new ArrayList<ChangeHistoryHandle>(asList);
	currentIndex = first? 0 : 1;
    }

    @Override
    public boolean hasNext() {
	if (done) {
	    return false;
	}
	if (currentIndex != block.size()) {
	    return true;
	}
	else {
	    if (lastFetch) {
		// block was underfull or empty, we are done
		return false;
	    }
	    // For example, with blockSize 3 the mediator is asked for 4: [A,B,C,D] then from D [D,E],
	    // which is short, so E is the last handle returned.
	    start = block.get(currentIndex-1);
	    getNextBlock();
	    if (done) {
		return false;
	    }
	    return true; 
	}
    }

    @Override
    public ChangeHistoryHandle next() {
	if (currentIndex >= block.size()) {
	    throw new NoSuchElementException();
	}
	else 
	{
	    ChangeHistoryHandle result = block.get(currentIndex);
	    currentIndex++;
	    return result;
	}
    }

    @Override
    public void remove() {
	throw new UnsupportedOperationException();
    }
}
