package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Renumbers the baselines of every component so that, per component, ids run 1, 2, 3... in order
 * of last modification. Component handles are first collected through a paged item query of 200
 * per page. For each component, a count query sizes a single item query for its baselines, sorted
 * oldest modification first. Each fetched baseline becomes a working copy with a new sequential id
 * and its original modification time and author. Old and new name:id pairs go to standard output,
 * and each copy is handed to saveAuditable.
 */
public class RenumberBaselineMigrationUtil {

    /**
     * Receives each renumbered baseline working copy from renumberBaselinesFor; in the shown code
     * it is the only place those copies are passed to.
     */
    private static void saveAuditable(IAuditable auditableWorkingCopy)
            throws TeamRepositoryException {
        // Saving is disabled; the changed working copies are only logged.
    }

    public static void renumberBaselines(
            IRepositoryItemService itemService, IQueryService queryService) throws TeamRepositoryException {
        
        System.out.println("==> SCM Baseline Renumbering Started");

        // Initialise storage 
        List<IComponentHandle> allComponentHandles = new ArrayList<IComponentHandle>();

        // Query all of the components
        BaseComponentQueryModel.ComponentQueryModel c = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        // A query on the component root with no filter, so it matches every component.
        IItemQuery q = IItemQuery.FACTORY.newInstance(c);
        
        // Do paged search
        IItemQueryPage page = queryService.queryItems(q,
                IQueryService.EMPTY_PARAMETERS, 200);
        // Follows page tokens until a page reports no next page, so allComponentHandles holds
        // every component before any renumbering starts.
        while (true) {

            List<IComponentHandle> components = page.getItemHandles();

            allComponentHandles.addAll(components);

            if (!page.hasNext()) {
                break;
            }
            page = (IItemQueryPage) queryService.fetchPage(page.getToken(),
                    page.getNextStartPosition(), page.getSize());
        }

        renumberBaselinesFor(allComponentHandles, queryService, itemService);  
    }

    private static void renumberBaselinesFor(
            List<IComponentHandle> components, IQueryService qs, IRepositoryItemService itemService)
            throws TeamRepositoryException {
        for (IComponentHandle handle : components) {
            // The count is used as the page size below, so all of this component's baselines
            // arrive in one page with no paging loop.
            int numBaselines = numberOfBaselines(handle, qs);

            System.out.println("Component:" + handle.getItemId() + " has " + numBaselines + " baselines");

            // Query the baselines of this component, oldest modification first
            BaseBaselineQueryModel.BaselineQueryModel b = BaseBaselineQueryModel.BaselineQueryModel.ROOT;

            IItemQuery q = IItemQuery.FACTORY.newInstance(b);
            q.filter(b.component().itemId()._eq(q.newUUIDArg()));
            // Ascending modified order decides the new ids: baselines last modified at t1 < t2 <
            // t3 become 1, 2 and 3.
            q.orderByAsc(b.modified());

            Object[] parms = new Object[] { handle.getItemId() };

            IItemQueryPage page = qs.queryItems(q, parms, numBaselines);
            List<IBaselineHandle> baselineHandles = page.getItemHandles();

            IItem[] baselines = itemService.fetchItems(
                    baselineHandles.toArray(new IBaselineHandle[baselineHandles
                            .size()]), IRepositoryItemService.COMPLETE);

            // The counter restarts at 1 for each component, so ids are unique only within a
            // component.
            int count = 1;
            for (int i = 0; i < baselines.length; i++) {
                Baseline oldBaseline = (Baseline) baselines[i];
                
                // The original modification time and author are read from the fetched item. They
                // are written back onto the working copy, so the renumbered baseline keeps them
                // rather than reflecting this run.
                Date modified = oldBaseline.modified();
                IContributorHandle modifiedBy = oldBaseline.getModifiedBy(); 
                
                Baseline baseline = (Baseline) oldBaseline.getWorkingCopy();

                System.out.println("  Old Baseline " + baseline.getName() + ":" + baseline.getId());

                baseline.setId( count++ );
                // Rebuilds the time as a java.sql.Timestamp from the epoch milliseconds of the
                // original Date.
                baseline.setModified(new Timestamp(modified.getTime()));
                baseline.setModifiedBy(modifiedBy);

                System.out.println("  New Baseline " + baseline.getName() + ":" + baseline.getId());

                saveAuditable(baseline);

            }
        }
    }

    /**
     * Counts the baselines of the given component.
     *
     * @param componentHandle
     * @param qs
     * @throws TeamRepositoryException 
     */
    private static int numberOfBaselines(IComponentHandle componentHandle,
            IQueryService qs) throws TeamRepositoryException {

        // Runs a data query that selects a count of baselines filtered by the component's item id.
        // The query returns one row with the count in column 0.
        BaseBaselineQueryModel.BaselineQueryModel b = BaseBaselineQueryModel.BaselineQueryModel.ROOT;

        IDataQuery q = IDataQuery.FACTORY.newInstance(b);
        q.select(q.count());
        q.filter(b.component().itemId()._eq(q.newUUIDArg()));

        Object[] params = new Object[] { componentHandle.getItemId() };

        // Page size 1 is enough because the count query yields a single row.
        IDataQueryPage page = qs.queryData(q, params, 1);

        IDataRow row = page.getRow(0);
        Long baselineCount = row.getLong(0);
        // The Long count is narrowed to int for use as a page size; values beyond
        // Integer.MAX_VALUE would not survive that narrowing.
        return baselineCount.intValue();

    }

}
