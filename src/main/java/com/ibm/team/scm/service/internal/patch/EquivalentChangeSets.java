/*
 * Finds the other change sets that were made from the same original change set as a given one. The
 * constructor loads the latest copy of the given change set. Only if it records an original does
 * it query change sets whose original source id is that original's item id. It keeps every match
 * except the given change set, and the getter exposes the result.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.HashSet;
import java.util.Set;

public class EquivalentChangeSets {
    /**
     * Stays empty when the change set has no original or when no other change set matches.
     */
    private Set<UUID> fEquivalentChangeSets = new HashSet<UUID>();
    
    public EquivalentChangeSets(ScmTransactionContext rtc, IChangeSetHandle changeSetHandle) throws TeamRepositoryException {

        ChangeSet changeSet = rtc.fetchLatest(changeSetHandle);
        if (changeSet.getOriginalChangeSet() != null) {
            BaseChangeSetQueryModel.ChangeSetQueryModel m = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
            IDataQuery query = IDataQuery.FACTORY.newInstance(m);
            query.select(m.itemId());
            IPredicate predicate = m.originalSourceId()._eq(query.newUUIDArg());
            query.filter(predicate);

            IServerQueryService qs = rtc.service(IServerQueryService.class);
            IDataQueryResult page = qs.queryData(query, new Object[] {changeSet.getOriginalChangeSet().getItemId()});
            try {
                while (page.hasNext()) {
					IDataRow nextDataRow = page.nextDataRow();
					UUID uuid = nextDataRow.getUUID(0);
					// Skips the starting change set, which the query can also match because it
					// shares the same original.
					if (!changeSetHandle.getItemId().equals(uuid)) {
						fEquivalentChangeSets.add(nextDataRow.getUUID(0));
					}
                }
            }
            finally {
                // Closing in finally releases the query result even when reading a row throws.
                page.close();
            }
        }
    }

    /**
     * Returns the field itself, not a copy, so changes made by a caller alter this object's state.
     */
    public Set<UUID> getEquivalentChangeSets() {
        return fEquivalentChangeSets;
    }
}
