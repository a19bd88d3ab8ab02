// Stand-in for the source-control API library: the model side of one change of a change set to one versionable.
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionableHandle;

public interface Change extends Helper, IChange {

    IVersionableHandle getItem();

    void setItem(IVersionableHandle value);

    int getKind();

    void setKind(int value);

    UUID getBefore();

    void setBefore(UUID value);

    UUID getAfter();

    void setAfter(UUID value);

    List<MergeState> getMerges();
}
