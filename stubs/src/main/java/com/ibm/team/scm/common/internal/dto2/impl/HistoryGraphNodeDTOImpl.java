// Stand-in for the source-control API library: the plain implementation of HistoryGraphNodeDTO;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.impl.EmfDto;
import com.ibm.team.scm.common.internal.dto.impl.ScmDtoPackage;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import org.eclipse.emf.ecore.EClass;

public class HistoryGraphNodeDTOImpl extends EmfDto implements HistoryGraphNodeDTO {
    static final EClass ECLASS = ScmDtoPackage.define("HistoryGraphNodeDTO", HistoryGraphNodeDTOImpl::new,
            "id", "hashIdentifier", "ancestorHash", "changeSetId", "changeSetStateId", "rank:long");

    public HistoryGraphNodeDTOImpl() {
        super(ECLASS);
    }

    @Override
    public UUID getId() {
        return (UUID) get("id");
    }

    @Override
    public void setId(UUID value) {
        set("id", value);
    }

    @Override
    public String getHashIdentifier() {
        return (String) get("hashIdentifier");
    }

    @Override
    public void setHashIdentifier(String value) {
        set("hashIdentifier", value);
    }

    @Override
    public String getAncestorHash() {
        return (String) get("ancestorHash");
    }

    @Override
    public void setAncestorHash(String value) {
        set("ancestorHash", value);
    }

    @Override
    public UUID getChangeSetId() {
        return (UUID) get("changeSetId");
    }

    @Override
    public void setChangeSetId(UUID value) {
        set("changeSetId", value);
    }

    @Override
    public UUID getChangeSetStateId() {
        return (UUID) get("changeSetStateId");
    }

    @Override
    public void setChangeSetStateId(UUID value) {
        set("changeSetStateId", value);
    }

    @Override
    public long getRank() {
        return longNumber("rank");
    }

    @Override
    public void setRank(long value) {
        set("rank", value);
    }
}
