// Stand-in for the source-control API library: the consolidated changes to one item; the parent and
// name indices point into its parent id and name lists.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmConsolidatedItemChanges {

    ScmHandle getHandle();

    void setHandle(ScmHandle handle);

    int getKind();

    void setKind(int kind);

    int getMergeCount();

    void setMergeCount(int mergeCount);

    boolean isSingleLineOfDescent();

    void setSingleLineOfDescent(boolean singleLineOfDescent);

    String getUniqueStartingState();

    void setUniqueStartingState(String uniqueStartingState);

    String getUniqueEndingState();

    void setUniqueEndingState(String uniqueEndingState);

    int getInitialParentIndex();

    void setInitialParentIndex(int initialParentIndex);

    int getFinalParentIndex();

    void setFinalParentIndex(int finalParentIndex);

    int getInitialNameIndex();

    void setInitialNameIndex(int initialNameIndex);

    int getFinalNameIndex();

    void setFinalNameIndex(int finalNameIndex);

    List<String> getParentIds();

    List<String> getNames();

    List<ScmConsolidatedChangeInfo> getChanges();
}
