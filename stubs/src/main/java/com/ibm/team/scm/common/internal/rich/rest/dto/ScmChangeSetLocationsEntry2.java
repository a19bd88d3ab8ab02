// Stand-in for the source-control API library: a change set location entry that also tells where
// the change set was ported from.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmChangeSetLocationsEntry2 extends ScmChangeSetLocationsEntry {

    ScmPortInfo getPortInfo();

    void setPortInfo(ScmPortInfo portInfo);
}
