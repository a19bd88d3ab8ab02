// Stand-in for the source-control API library: the model side of a snapshot (a set of baselines).
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface BaselineSet extends SimpleItem, BaselineSetHandle, IBaselineSet {

    String getName();

    void setRealName(String value);

    String getNormalizedName();

    String getComment();

    void setComment(String value);

    IWorkspaceHandle getOwner();

    void setOwner(IWorkspaceHandle value);

    IContributorHandle getCreator();

    void setCreator(IContributorHandle value);

    Timestamp getCreationDate();

    void setCreationDate(Timestamp value);

    List<IBaselineHandle> getBaselines();

    Map<String, Object> getCustomAttributes();

    Map<String, String> getProperties();
}
