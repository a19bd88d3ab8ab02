package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

/**
 * A common superclass for query result queue which allows iteration over the query result set without needing to store all results in
 * the heap. When a block of results has been exhausted, a new block of results is fetched.
 *
 * @param <E> the type of the queued results
 */
public abstract class AbstractQueryResultQueue<E> implements IQueryResultQueue {

	/**
	 * Holds results fetched but not yet polled; it is refilled from fetchNextBlock only once
	 * empty.
	 */
	private final List<E> cache = new LinkedList<E>();
	protected final int recommendedBlockSize;
	private boolean isEof = false;
	
	protected AbstractQueryResultQueue(int recommendedBlockSize) {
		this.recommendedBlockSize = recommendedBlockSize;
	}
	
	protected abstract List<E> fetchNextBlock(Connection c) throws TeamRepositoryException;

	/**
	 * Returns the head without removing it, fetching a block first if the cache is empty. Null
	 * means the results are exhausted.
	 */
	public final E peek(Connection c) throws TeamRepositoryException {
		if (cache.size() == 0 && !isEof) {
			List<E> nextBlock = fetchNextBlock(c);
			// A null block marks end of results for good; an empty list does not, so the next call
			// fetches again.
			if (nextBlock == null) {
				isEof = true;
			} else {
				cache.addAll(nextBlock);
			}
		}
		if (!cache.isEmpty())
			return cache.get(0); // We need to return a non-null object so that the caller know whether EOF is reached.
		else
			return null;
	}

	/**
	 * Removes and returns the head, with the same refill and end-of-results rules as peek.
	 */
	public final E poll(Connection c) throws TeamRepositoryException {
		if (cache.size() == 0 && !isEof) {
			List<E> nextBlock = fetchNextBlock(c);
			if (nextBlock == null) {
				isEof = true;
			} else {
				cache.addAll(nextBlock);
			}
		}
		if (!cache.isEmpty())
			return cache.remove(0); // We need to return a non-null object so that the caller know whether EOF is reached.
		else
			return null;
		
	}

}
