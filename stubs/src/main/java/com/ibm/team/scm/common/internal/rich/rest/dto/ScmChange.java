// Stand-in for the source-control API library: one change of a change set: the item and its states
// before and after.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmChange {

    ScmHandle getItem();

    void setItem(ScmHandle item);

    String getBeforeStateId();

    void setBeforeStateId(String beforeStateId);

    String getAfterStateId();

    void setAfterStateId(String afterStateId);

    int getChangeType();

    void setChangeType(int changeType);
}
