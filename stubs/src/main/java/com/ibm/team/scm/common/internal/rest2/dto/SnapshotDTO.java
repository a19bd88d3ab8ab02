// Stand-in for the source-control API library: a snapshot (baseline set) as the REST API shows it,
// with its baselines.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import java.util.List;

public interface SnapshotDTO extends IVirtual {

    IBaselineSet getBaselineSet();

    void setBaselineSet(IBaselineSet baselineSet);

    String getName();

    void setName(String name);

    String getComment();

    void setComment(String comment);

    ContributorDTO getCreator();

    void setCreator(ContributorDTO creator);

    List<BaselineDTO> getBaselines();
}
