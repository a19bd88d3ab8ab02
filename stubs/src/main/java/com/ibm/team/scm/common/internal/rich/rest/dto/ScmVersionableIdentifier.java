// Stand-in for the source-control API library: the version identifier of a state of a file.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmVersionableIdentifier {

    String getStateId();

    void setStateId(String stateId);

    String getShortVersionId();

    void setShortVersionId(String shortVersionId);

    String getLongVersionId();

    void setLongVersionId(String longVersionId);
}
