// Stand-in for the source-control API library: the implementation of a change set.
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ChangeSetImpl extends AuditableImpl implements ChangeSet {

    public ChangeSetImpl() {
        this(ScmPackage.eINSTANCE.getChangeSet());
    }

    protected ChangeSetImpl(EClass eClass) {
        super(eClass);
    }

    public String getComment() {
        return (String) eGet(ScmPackage.eINSTANCE.getChangeSet_Comment());
    }

    public void setComment(String value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_Comment(), value);
    }

    public boolean isActive() {
        return (Boolean) eGet(ScmPackage.eINSTANCE.getChangeSet_Active());
    }

    public void setActive(boolean value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_Active(), value);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getChangeSet_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_Component(), value);
    }

    public IContributorHandle getAuthor() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getChangeSet_Author());
    }

    public void setAuthor(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_Author(), value);
    }

    /** The contributor of a change set's first save is its author. */
    @Override
    public void setModifiedBy(IContributorHandle modifiedBy) {
        super.setModifiedBy(modifiedBy);
        if (getAuthor() == null) {
            setAuthor(modifiedBy);
        }
    }

    public IContributorHandle getOwner() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getChangeSet_Owner());
    }

    public void setOwner(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_Owner(), value);
    }

    public Timestamp getLastUpdatedDate() {
        return (Timestamp) eGet(ScmPackage.eINSTANCE.getChangeSet_LastUpdatedDate());
    }

    public void setLastUpdatedDate(Timestamp value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_LastUpdatedDate(), value);
    }

    @SuppressWarnings("unchecked")
    public List<Change> getChanges() {
        return (List<Change>) eGet(ScmPackage.eINSTANCE.getChangeSet_Changes());
    }

    public IChangeSetHandle getOriginalChangeSet() {
        return (IChangeSetHandle) eGet(ScmPackage.eINSTANCE.getChangeSet_OriginalChangeSet());
    }

    public void setOriginalChangeSet(IChangeSetHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_OriginalChangeSet(), value);
    }

    public IChangeSetHandle getSourceChangeSet() {
        return (IChangeSetHandle) eGet(ScmPackage.eINSTANCE.getChangeSet_SourceChangeSet());
    }

    public void setSourceChangeSet(IChangeSetHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_SourceChangeSet(), value);
    }

    public UUID getSourceId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getChangeSet_SourceId());
    }

    public void setSourceId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_SourceId(), value);
    }

    public int getSourceType() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getChangeSet_SourceType());
    }

    public void setSourceType(int value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_SourceType(), value);
    }

    public UUID getOriginalSourceId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getChangeSet_OriginalSourceId());
    }

    public void setOriginalSourceId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_OriginalSourceId(), value);
    }

    public int getOriginalSourceType() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getChangeSet_OriginalSourceType());
    }

    public void setOriginalSourceType(int value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_OriginalSourceType(), value);
    }

    public CrossComponentLink getXComponentLink() {
        return (CrossComponentLink) eGet(ScmPackage.eINSTANCE.getChangeSet_XComponentLink());
    }

    public void setXComponentLink(CrossComponentLink value) {
        eSet(ScmPackage.eINSTANCE.getChangeSet_XComponentLink(), value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Object value = eGet(ScmPackage.eINSTANCE.getChangeSet_Properties());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getChangeSet_Properties(), value);
        }
        return (Map<String, String>) value;
    }

    public List<Change> changes() {
        return getChanges();
    }

    public Date getLastChangeDate() {
        return getLastUpdatedDate();
    }
}
