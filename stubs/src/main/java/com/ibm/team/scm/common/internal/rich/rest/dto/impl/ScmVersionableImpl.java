// Stand-in for the source-control API library: the plain implementation of ScmVersionable, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Getters return their setters' last values, or null before any set. The two child lists have no
 * setters: each getter returns one live list, empty at first, that callers fill in place, and the
 * two lists are not tied to each other.
 */
public class ScmVersionableImpl implements ScmVersionable {

    private String path;
    private String label;
    private ScmContributor creator;
    private ScmHandle component;
    private ScmHandle context;
    private IVersionable versionable;
    private ScmVersionableIdentifier versionIdentifier;
    private final List<IVersionable> children = new ArrayList<IVersionable>();
    private final List<ScmVersionableIdentifier> childrenVersionIdentifiers = new ArrayList<ScmVersionableIdentifier>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ScmContributor getCreator() {
        return creator;
    }

    public void setCreator(ScmContributor creator) {
        this.creator = creator;
    }

    public ScmHandle getComponent() {
        return component;
    }

    public void setComponent(ScmHandle component) {
        this.component = component;
    }

    public ScmHandle getContext() {
        return context;
    }

    public void setContext(ScmHandle context) {
        this.context = context;
    }

    public IVersionable getVersionable() {
        return versionable;
    }

    public void setVersionable(IVersionable versionable) {
        this.versionable = versionable;
    }

    public ScmVersionableIdentifier getVersionIdentifier() {
        return versionIdentifier;
    }

    public void setVersionIdentifier(ScmVersionableIdentifier versionIdentifier) {
        this.versionIdentifier = versionIdentifier;
    }

    public List<IVersionable> getChildren() {
        return children;
    }

    public List<ScmVersionableIdentifier> getChildrenVersionIdentifiers() {
        return childrenVersionIdentifiers;
    }
}
