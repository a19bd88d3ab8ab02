// Stand-in for the source-control API library: one change set in a history, with the change sets
// before it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;
import java.util.List;

public interface ScmHistoryEntry {

    String getChangeSetItemId();

    void setChangeSetItemId(String changeSetItemId);

    String getAddedById();

    void setAddedById(String addedById);

    Date getDateAdded();

    void setDateAdded(Date dateAdded);

    List<String> getPredecessorChangeSetIds();
}
