// Stand-in for the source-control API library: the plain implementation of HistoryGraphNodeDTO;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.impl.EmfDto;
import com.ibm.team.scm.common.internal.dto.impl.ScmDtoPackage;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import org.eclipse.emf.ecore.EClass;

public class HistoryGraphNodeDTOImpl extends EmfDto implements HistoryGraphNodeDTO {
    static final EClass ECLASS = ScmDtoPackage.define("HistoryGraphNodeDTO", HistoryGraphNodeDTOImpl::new, //$NON-NLS-1$
            "id", "hashIdentifier", "ancestorHash", "changeSetId", "changeSetStateId", "rank:long"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    public HistoryGraphNodeDTOImpl() {
        super(ECLASS);
    }

    @Override
    public UUID getId() {
        return (UUID) get("id"); //$NON-NLS-1$
    }

    @Override
    public void setId(UUID value) {
        set("id", value); //$NON-NLS-1$
    }

    @Override
    public String getHashIdentifier() {
        return (String) get("hashIdentifier"); //$NON-NLS-1$
    }

    @Override
    public void setHashIdentifier(String value) {
        set("hashIdentifier", value); //$NON-NLS-1$
    }

    @Override
    public String getAncestorHash() {
        return (String) get("ancestorHash"); //$NON-NLS-1$
    }

    @Override
    public void setAncestorHash(String value) {
        set("ancestorHash", value); //$NON-NLS-1$
    }

    @Override
    public UUID getChangeSetId() {
        return (UUID) get("changeSetId"); //$NON-NLS-1$
    }

    @Override
    public void setChangeSetId(UUID value) {
        set("changeSetId", value); //$NON-NLS-1$
    }

    @Override
    public UUID getChangeSetStateId() {
        return (UUID) get("changeSetStateId"); //$NON-NLS-1$
    }

    @Override
    public void setChangeSetStateId(UUID value) {
        set("changeSetStateId", value); //$NON-NLS-1$
    }

    @Override
    public long getRank() {
        return longNumber("rank"); //$NON-NLS-1$
    }

    @Override
    public void setRank(long value) {
        set("rank", value); //$NON-NLS-1$
    }
}
