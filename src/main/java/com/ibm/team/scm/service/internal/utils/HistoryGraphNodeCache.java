/*
 * Caches the outcome of graph node queries by hash: reportStatus stores each node's found change
 * set ID and predecessor hash, getStatus looks them up, and computeChain follows predecessor links
 * to merge found sets along a chain.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class which stores the query results of graph node iterations.
 * This allows cached lookup results which remove redundant queries.
 */
public class HistoryGraphNodeCache
{
	private Map<String, QueryResult> statuses = new HashMap<String, QueryResult>();

	public HistoryGraphNodeCache()
	{
	}

	/**
	 * A null found gives an empty set, and a repeated key replaces the earlier result.
	 */
	public void reportStatus(String key, UUID found, String predecessor)
	{
		HashSet<UUID> foundSet = new HashSet<UUID>();
		if (found != null)
		{
			foundSet.add(found);
		}
		QueryResult value = new QueryResult(foundSet, predecessor);
		statuses.put(key, value);
	}

	public static class QueryResult
	{
		private final Set<UUID> found;
		private final String predecessor;
		public QueryResult(Set<UUID> f, String predecessor)
		{
			this.found = f;
			this.predecessor = predecessor;
		}

		public Set<UUID> getFound()
		{
			return found;
		}

		public String getPredecessor()
		{
			return predecessor;
		}
	}

	public QueryResult getStatus(String hash)
	{
		return statuses.get(hash);
	}

	public Set<UUID> computeChain(String predecessor, QueryResult status)
	{
		Set<UUID> found = status.getFound();
		// Each predecessor's set absorbs the running set, so ancestors accumulate descendants'
		// IDs; e.g. {A} into a predecessor holding {B}, with no further predecessor, returns
		// {A,B}.
		while (predecessor != null)
		{
			QueryResult r = statuses.get(predecessor);
			r.found.addAll(found);
			found = r.getFound();
			predecessor = r.getPredecessor();
		}
		return found;
	}
}
