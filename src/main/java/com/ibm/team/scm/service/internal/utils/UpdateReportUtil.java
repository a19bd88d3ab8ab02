/*
 * Provides two stateless helpers for update reports. One decides whether a single item update
 * carries no effective change, and the other concatenates the contents of several update reports
 * into one newly created report.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;

import java.util.Collection;

public class UpdateReportUtil {

    /**
     * Returns true only when the item stayed in the same component and its state id did not
     * change; getComponent() is dereferenced, so it must be set.
     */
    public static boolean itemUpdateReportRedundant(ItemUpdateReport itemUpdateReport) {

        if (!itemUpdateReport.getComponent().sameItemId(itemUpdateReport.getPriorComponent()))
            return false; // inbound component change

        UUID prevState = itemUpdateReport.getPreviousStateId();
        UUID newState = itemUpdateReport.getNewCurrentStateId();

        // special case null states, e.g., unchanged -> unchanged
        if (prevState == null && newState == null)
            return true;

        // Reaching here means at least one id is non-null, so going from null to X counts as a
        // change, and going from X to null fails equals.
        if (itemUpdateReport.getPreviousStateId() == null ||
            !itemUpdateReport.getPreviousStateId().equals(itemUpdateReport.getNewCurrentStateId()))
            return false;

        return true;
    }

    /**
     * Copies every list from each input in the collection's iteration order without removing
     * duplicates, and an empty collection yields an empty report.
     */
    public static UpdateReport mergeUpdates(Collection<UpdateReport> updates) {
        UpdateReport finalReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        for (UpdateReport updateReport : updates) {
            finalReport.getUpdates().addAll(updateReport.getUpdates());
            finalReport.getConflicts().addAll(updateReport.getConflicts());
            finalReport.getIncidentalUpdates().addAll(updateReport.getIncidentalUpdates());
            finalReport.getComponentStateSummaries().addAll(updateReport.getComponentStateSummaries());
            // The before summaries are filled from getComponentStateSummariesBefore on each input.
            finalReport.getComponentStateSummariesBefore().addAll(updateReport.getComponentStateSummariesBefore());
            finalReport.getComponentDeltas().addAll(updateReport.getComponentDeltas());
        }

        return finalReport;
    }
}
