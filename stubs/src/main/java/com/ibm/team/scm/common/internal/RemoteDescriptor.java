// Stand-in for the source-control API library: the model side of the repository of a remote flow target.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;

public interface RemoteDescriptor extends Helper {

    UUID getRepoRoot();

    void setRepoRoot(UUID value);

    String getRepoURI();

    void setRepoURI(String value);
}
