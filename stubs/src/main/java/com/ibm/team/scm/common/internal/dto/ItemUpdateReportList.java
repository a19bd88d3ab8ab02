// Stand-in for the source-control API library: the item updates of an update report; it also takes
// the EObject copies of item update reports.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import org.eclipse.emf.ecore.EObject;

public class ItemUpdateReportList extends ArrayList<ItemUpdateReport> {
    private static final long serialVersionUID = 1L;

    /** Adds a copy of an item update report, as EcoreUtil.copy hands it back. */
    public boolean add(EObject report) {
        return add((ItemUpdateReport) report);
    }
}
