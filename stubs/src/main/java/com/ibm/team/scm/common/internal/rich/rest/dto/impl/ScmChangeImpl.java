// Stand-in for the source-control API library: the plain implementation of ScmChange, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChange;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;

/**
 * Holds whatever its setters store, with no checks; each field reads null, or zero for the change
 * type, until it is set.
 */
public class ScmChangeImpl implements ScmChange {

    private ScmHandle item;
    private String beforeStateId;
    private String afterStateId;
    private int changeType;

    public ScmHandle getItem() {
        return item;
    }

    public void setItem(ScmHandle item) {
        this.item = item;
    }

    public String getBeforeStateId() {
        return beforeStateId;
    }

    public void setBeforeStateId(String beforeStateId) {
        this.beforeStateId = beforeStateId;
    }

    public String getAfterStateId() {
        return afterStateId;
    }

    public void setAfterStateId(String afterStateId) {
        this.afterStateId = afterStateId;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }
}
