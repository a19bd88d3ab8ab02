// Stand-in for the source-control API library: the change sets found by a REST search.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import java.util.List;

public interface ChangeSetSearchResultDTO {

    List<ChangeSetDTO> getChangeSet();
}
