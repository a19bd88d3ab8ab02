/*
 * Fills a versionable property cache in one of two ways: one query for state records, or batched
 * trusted state fetches whose results are stored one by one. It also creates empty caches and
 * derives the next version number for an item.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;
import com.ibm.team.scm.service.internal.query.IInternalScmQueryService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class StateUtils {
	
	/*
	 *  Versionable properties are fetched through queries rather than state fetches.
	 */
	static final boolean USE_QUERIES_FOR_STATE_FETCHES = true;
	
	/**
	 * An empty request returns without asking for the query service. Otherwise all handles go into
	 * one query, and the returned records are handed to dest as a single collection.
	 */
	public static void fetchVersionableProperties(Collection<IVersionableHandle> toFetch, ScmTransactionContext rtc, IVersionablePropertyCache dest) throws TeamRepositoryException {
		if ( toFetch.isEmpty() ) {
			return;
		}

	    IInternalScmQueryService query = rtc.service(IInternalScmQueryService.class);
        VersionableQueryRecord[] records = query.findQueryRecordsByState( 
                toFetch.toArray(new IVersionableHandle[toFetch.size()]) );
        dest.store(Arrays.asList(records));
	}

	/*
	 * The maximum number of handles passed in a single fetch request.
	 */
	private static final int FETCH_BATCH_SIZE = 2048;

	public static void fetchStatesAcrossTypes(Collection<IVersionableHandle> toFetch,
			ScmTransactionContext rtc, IVersionablePropertyCache dest) throws TeamRepositoryException {
		// do a batched fetch on all of the things
		int left = toFetch.size();
		
		if ( left == 0 ) {
			return;
		}

		// Requests of up to 2048 handles are fetched in one call. Larger ones take the loop below.
		if ( left <= FETCH_BATCH_SIZE ) {
			IVersionable[] result = 
				rtc.scmItemService().fetchStatesTrusted(toFetch.toArray(new IVersionableHandle[left]), IScmItemService.COMPLETE);
			for (IVersionable v : result) {
				dest.store(v);
			}

			return;
		}

		IVersionableHandle[] batch = new IVersionableHandle[FETCH_BATCH_SIZE];
		Iterator<IVersionableHandle> it = toFetch.iterator();

		// Each pass fills the whole batch array from the iterator. For 5000 handles, the first
		// pass leaves 2952, which keeps the full array. The second pass leaves 904, so the array
		// is replaced by one of length 904. The third pass drains the iterator to zero and ends
		// the loop.
		while (true) {
			for ( int i = 0; i < batch.length; i++ ) {
				batch[i] = it.next();
			}
			IVersionable[] result = 
				rtc.scmItemService().fetchStatesTrusted(batch, IScmItemService.COMPLETE);
			for (IVersionable v : result) {
				dest.store(v);
			}
			
			left -= batch.length;
			if ( left == 0 ) {
				break;
			}
			if ( left < FETCH_BATCH_SIZE ) {
				// a smaller last batch
				batch = new IVersionableHandle[left];
			}
		}
	}
	public static IVersionablePropertyCache createVersionableMapping() {
		return new NameParentInfoCache();
	}
	
	public static IVersionablePropertyCache createVersionableMapping(int size) {
		return new NameParentInfoCache(size);
	}


	/**
	 * The next number is the largest recorded version plus one, as a decimal string, so a largest
	 * version of 7 gives "8".
	 */
	public static String getNextVersionNumber(ScmTransactionContext rtc, UUID versionableItemId) throws TeamRepositoryException {
	    int currentVersion = rtc.getLargestVersionNumber(versionableItemId);
	    int nextId = currentVersion + 1;
	    return Integer.toString(nextId);
	    
	}

}
