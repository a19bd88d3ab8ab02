// Stand-in for the source-control API library: the plain implementation of
// ChangeSetSearchResultDTO, which holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetSearchResultDTO;
import java.util.ArrayList;
import java.util.List;

public class ChangeSetSearchResultDTOImpl implements ChangeSetSearchResultDTO {

    private final List<ChangeSetDTO> changeSet = new ArrayList<ChangeSetDTO>();

    public List<ChangeSetDTO> getChangeSet() {
        return changeSet;
    }
}
