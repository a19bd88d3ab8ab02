// Stand-in for the source-control API library: the model side of a versionable (a file system item kept in versions).
package com.ibm.team.scm.common.internal;

import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.scm.common.IVersionable;

public interface Versionable extends UnmanagedItem, VersionableHandle, IVersionable {

    String getName();

    void setName(String value);

    UUID getParentId();

    void setParentId(UUID value);

    Map<String, String> getUserProperties();
}
