// Stand-in for the source-control API library: the model side of a change set.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

public interface ChangeSet extends Auditable, ChangeSetHandle, IChangeSet {

    String getComment();

    void setComment(String value);

    boolean isActive();

    void setActive(boolean value);

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    IContributorHandle getAuthor();

    void setAuthor(IContributorHandle value);

    IContributorHandle getOwner();

    void setOwner(IContributorHandle value);

    Timestamp getLastUpdatedDate();

    void setLastUpdatedDate(Timestamp value);

    List<Change> getChanges();

    IChangeSetHandle getOriginalChangeSet();

    void setOriginalChangeSet(IChangeSetHandle value);

    IChangeSetHandle getSourceChangeSet();

    void setSourceChangeSet(IChangeSetHandle value);

    UUID getSourceId();

    void setSourceId(UUID value);

    int getSourceType();

    void setSourceType(int value);

    UUID getOriginalSourceId();

    void setOriginalSourceId(UUID value);

    int getOriginalSourceType();

    void setOriginalSourceType(int value);

    CrossComponentLink getXComponentLink();

    void setXComponentLink(CrossComponentLink value);

    Map<String, String> getProperties();
}
