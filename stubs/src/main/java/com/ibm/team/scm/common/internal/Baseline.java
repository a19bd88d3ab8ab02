// Stand-in for the source-control API library: the model side of a baseline.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;
import java.util.Map;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponentHandle;

public interface Baseline extends Auditable, BaselineHandle, IBaseline {

    String getName();

    void setRealName(String value);

    String getNormalizedName();

    String getComment();

    void setComment(String value);

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    IAuditableHandle getOwner();

    void setOwner(IAuditableHandle value);

    IContributorHandle getCreator();

    void setCreator(IContributorHandle value);

    Timestamp getCreationDate();

    void setCreationDate(Timestamp value);

    int getId();

    void setId(int value);

    ChangeHistoryHandle getHistory();

    void setHistory(ChangeHistoryHandle value);

    String getHistoryGraphNode();

    void setHistoryGraphNode(String value);

    Map<String, Object> getCustomAttributes();

    Map<String, String> getProperties();

    void unSetCustomAttributes();
}
