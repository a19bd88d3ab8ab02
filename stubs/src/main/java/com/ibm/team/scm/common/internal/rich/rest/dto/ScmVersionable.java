// Stand-in for the source-control API library: a file or folder as the rich-client REST API shows
// it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import com.ibm.team.scm.common.IVersionable;
import java.util.List;

public interface ScmVersionable {

    String getPath();

    void setPath(String path);

    String getLabel();

    void setLabel(String label);

    ScmContributor getCreator();

    void setCreator(ScmContributor creator);

    ScmHandle getComponent();

    void setComponent(ScmHandle component);

    ScmHandle getContext();

    void setContext(ScmHandle context);

    IVersionable getVersionable();

    void setVersionable(IVersionable versionable);

    ScmVersionableIdentifier getVersionIdentifier();

    void setVersionIdentifier(ScmVersionableIdentifier versionIdentifier);

    List<IVersionable> getChildren();

    List<ScmVersionableIdentifier> getChildrenVersionIdentifiers();
}
