// Stand-in for the source-control API library: the model side of the state of one versionable selected in a configuration.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IVersionableHandle;

public interface StateSelection extends Helper {

    IVersionableHandle getItem();

    void setItem(IVersionableHandle value);

    UUID getState();

    void setState(UUID value);

    boolean isSetState();

    void unsetState();

    UUID getParent();

    void setParent(UUID value);

    String getName();

    void setName(String value);

    UUID getLockedBy();

    void setLockedBy(UUID value);

    boolean isOverride();

    void setOverride(boolean value);
}
