// Stand-in for the source-control API library: data-transfer object IConsolidatedChangesReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import java.util.List;

public interface IConsolidatedChangesReport {
    List<UUID> getInaccessibleChangeSetIds();
    int getInaccessibleComponentCount();
    List<IConsolidatedChangesComponentReport> getReports();
}
