// Stand-in for the source-control API library: a versionable (a file system item kept in versions).
package com.ibm.team.scm.common;

import java.util.Map;

import com.ibm.team.repository.common.IUnmanagedItem;

public interface IVersionable extends IUnmanagedItem, IVersionableHandle {

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String getName();

    void setName(String value);

    Map<String, String> getUserProperties();

    IFolderHandle getParent();

    void setParent(IFolderHandle parent);

    void setUserProperty(String name, String value);

    void removeUserProperty(String name);
}
