// Stand-in for the source-control API library: the change sets of one component that fill a gap.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmGapFillingChangeSetsReport {

    ScmComponent getComponent();

    void setComponent(ScmComponent component);

    ScmChangeSetList getChanges();

    void setChanges(ScmChangeSetList changes);
}
