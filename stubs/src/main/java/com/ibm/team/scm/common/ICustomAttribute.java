// Stand-in for the source-control API library: the custom attributes of a versionable state.
package com.ibm.team.scm.common;

import java.sql.Timestamp;
import java.util.Map;

import com.ibm.team.repository.common.ISimpleItem;

public interface ICustomAttribute extends ISimpleItem, ICustomAttributeHandle {

    Map<String, String> getMediumStringExtensions();

    Map<String, Integer> getIntExtensions();

    Map<String, Boolean> getBooleanExtensions();

    Map<String, Timestamp> getTimestampExtensions();
}
