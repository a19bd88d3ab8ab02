// Stand-in for the source-control API library: the model side of the custom attributes of a versionable state.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IVersionableHandle;

public interface CustomAttribute extends SimpleItem, CustomAttributeHandle, ICustomAttribute {

    IVersionableHandle getVersionableHandle();

    void setVersionableHandle(IVersionableHandle value);

    boolean isSetVersionableHandle();

    void unsetVersionableHandle();

    UUID getVersionableStateId();

    void setVersionableStateId(UUID value);

    Map<String, String> getMediumStringExtensions();

    Map<String, Integer> getIntExtensions();

    Map<String, Boolean> getBooleanExtensions();

    Map<String, Timestamp> getTimestampExtensions();
}
