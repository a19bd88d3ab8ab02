// Stand-in for the source-control API library: the model side of a past basis of a component in a workspace.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface HistoricBasis extends SimpleItem, HistoricBasisHandle {

    IWorkspaceHandle getWorkspace();

    void setWorkspace(IWorkspaceHandle value);

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    IBaselineHandle getBasis();

    void setBasis(IBaselineHandle value);

    IContributorHandle getDeliveredBy();

    void setDeliveredBy(IContributorHandle value);

    Timestamp getDeliveryDate();

    void setDeliveryDate(Timestamp value);

    long getIndex();

    void setIndex(long value);

    boolean isReplace();

    void setReplace(boolean value);

    boolean isLatestRemoved();

    void setLatestRemoved(boolean value);
}
