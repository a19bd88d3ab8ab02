/*
 * Records which change sets are copies of other change sets, and which original each copy came
 * from. The first constructor queries the repository, in blocks of the provider's block size, for
 * the given change sets whose original source id is set. The second builds the same two maps from
 * a ready-made map of originals to copies. Afterwards, copies maps each original to its set of
 * copy ids, and originals maps each copy back to its original.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeSetsWithCopies {
    // This is a mapping from the original source id to the change sets that are a copy of the source
	Map<UUID,Set<UUID>> copies = new HashMap<UUID,Set<UUID>>();
	// This is a map mapping the copy change set id to the original change set id
	Map<UUID,UUID> originals = new HashMap<UUID,UUID>();


	public ChangeSetsWithCopies(ScmTransactionContext rtc, List<ChangeSetHandle> changeSets) throws TeamRepositoryException {
		
		// Limits how many ids go into a single IN clause. For example, 250 change sets with a
		// block size of 100 run three queries covering 0–99, 100–199 and 200–249.
		int blockSize = ((IRdbRepositoryDataMediator)rtc.getMediator()).getProvider().getBlockSize();
		
		
		BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		
		// First query for all copies of change sets in the change set list
		for (int i=0; i<changeSets.size(); i+= blockSize) {
			IDataQuery query = IDataQuery.FACTORY.newInstance(model);
			List<? extends ChangeSetHandle> block = changeSets.subList(i, Math.min(changeSets.size(), i + blockSize));

			query.select(model.itemId(), model.originalSourceId());
			// Only rows with an original source id are returned, so change sets that are not
			// copies never enter either map.
			IPredicate predicate = model.originalSourceId()._isNull()._not();
			IUUIDInputArg[] changeSetArgs = new IUUIDInputArg[block.size()];
			List<Object> arguments = new ArrayList<Object>();
			for(int j=0; j < changeSetArgs.length; j++) {
				changeSetArgs[j] = query.newUUIDArg();
				arguments.add(block.get(j).getItemId());
			}
			predicate = predicate._and(model.itemId()._in(changeSetArgs));
			query.filter(predicate);
			IServerQueryService qs = rtc.service(IServerQueryService.class);
			// Each UUID argument is bound positionally to the matching entry in arguments.
			IDataQueryResult page = qs.queryData(query, arguments.toArray());
			try {
				while (page.hasNext()) {
	                IDataRow nextDataRow = page.nextDataRow();
	                UUID changeSetId = nextDataRow.getUUID(0);
	                UUID originalSource = nextDataRow.getUUID(1);
	                // Column 0 is the copy's own id and column 1 its original, following the
	                // select order above.
	                originals.put(changeSetId, originalSource);
	                Set<UUID> setOfCopies = copies.get(originalSource);                
	                if (setOfCopies == null) {
	                    setOfCopies = new HashSet<UUID>();
	                    copies.put(originalSource, setOfCopies);
	                }
	                setOfCopies.add(changeSetId);
	            }
			} finally {
				// The result page is closed even if reading a row fails.
				page.close();
			}
		}
	}
	
	public ChangeSetsWithCopies(Map<UUID,Set<UUID>> copies) throws TeamRepositoryException {
		// Add all the copies and their reverse lookup to the originals to internal data structures
		Iterator<Map.Entry<UUID, Set<UUID>>> iterator = copies.entrySet().iterator();
        while (iterator.hasNext()) {
			Map.Entry<UUID, Set<UUID>> entry = iterator.next();
			// The copies are placed in a new set, so later changes to the caller's sets do not
			// show up here.
			HashSet<UUID> setOfCopies = new HashSet<UUID>();
			this.copies.put(entry.getKey(), setOfCopies);
			for (UUID copy : entry.getValue()) {
				// If one copy is listed under two originals, the reverse lookup keeps whichever
				// original was iterated last.
				originals.put(copy, entry.getKey());
				setOfCopies.add(copy);
			}
		}
	}

	/**
	 * True when no copy was recorded; an original that was given with an empty set of copies does
	 * not count.
	 */
	public boolean isEmpty() {
		return originals.isEmpty();
	}
	
	
	public Set<UUID> getOriginalSources() {
		// Returns the HashMap's key set, which is backed by the map.
		return copies.keySet();
	}
	
	public Set<UUID> getCopiesOfOriginal(UUID originalSource) {
		Set<UUID> equivalents = copies.get(originalSource);
		if (equivalents != null) {
			// Read-only view of the stored set; an original with no recorded copies yields an
			// empty set instead of null.
			return Collections.unmodifiableSet(equivalents);
		}
		return Collections.EMPTY_SET;
	}
}
