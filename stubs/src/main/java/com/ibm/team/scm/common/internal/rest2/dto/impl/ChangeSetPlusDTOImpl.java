// Stand-in for the source-control API library: the plain implementation of ChangeSetPlusDTO, which
// holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ContextDTO;
import com.ibm.team.scm.common.internal.rest2.dto.OslcLinkDTO;
import java.util.ArrayList;
import java.util.List;

public class ChangeSetPlusDTOImpl extends VirtualImpl implements ChangeSetPlusDTO {

    private ChangeSetDTO changeSetDTO;
    private ContextDTO context;
    private long totalChanges;
    private long totalInaccessibleChanges;
    private final List<OslcLinkDTO> oslcLinks = new ArrayList<OslcLinkDTO>();

    public ChangeSetPlusDTOImpl() {
        super(ScmRest2DtoPackage.eINSTANCE.getChangeSetPlusDTO());
    }

    public ChangeSetDTO getChangeSetDTO() {
        return changeSetDTO;
    }

    public void setChangeSetDTO(ChangeSetDTO changeSetDTO) {
        this.changeSetDTO = changeSetDTO;
    }

    public ContextDTO getContext() {
        return context;
    }

    public void setContext(ContextDTO context) {
        this.context = context;
    }

    public long getTotalChanges() {
        return totalChanges;
    }

    public void setTotalChanges(long totalChanges) {
        this.totalChanges = totalChanges;
    }

    public long getTotalInaccessibleChanges() {
        return totalInaccessibleChanges;
    }

    public void setTotalInaccessibleChanges(long totalInaccessibleChanges) {
        this.totalInaccessibleChanges = totalInaccessibleChanges;
    }

    public List<OslcLinkDTO> getOslcLinks() {
        return oslcLinks;
    }
}
