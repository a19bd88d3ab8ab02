// Stand-in for the source-control API library: one state of an item in a consolidated changes
// report.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmConsolidatedStateInfo {

    String getStateId();

    void setStateId(String stateId);

    int getNameIndex();

    void setNameIndex(int nameIndex);

    int getParentIndex();

    void setParentIndex(int parentIndex);

    ScmVersionableIdentifier getVersionableIdentifier();

    void setVersionableIdentifier(ScmVersionableIdentifier versionableIdentifier);
}
