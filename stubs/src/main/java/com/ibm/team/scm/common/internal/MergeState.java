// Stand-in for the source-control API library: the model side of a state merged into a change.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;

public interface MergeState extends Helper {

    UUID getState();

    void setState(UUID value);

    int getKind();

    void setKind(int value);

    boolean isSetKind();

    void unsetKind();
}
