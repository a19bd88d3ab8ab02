// Stand-in for the source-control API library: a snapshot (baseline set) as the rich-client REST
// API shows it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;
import java.util.List;

public interface ScmSnapshot {

    String getItemId();

    void setItemId(String itemId);

    String getName();

    void setName(String name);

    String getComment();

    void setComment(String comment);

    ScmContributor getCreator();

    void setCreator(ScmContributor creator);

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getModificationDate();

    void setModificationDate(Date modificationDate);

    ScmWorkspace getOwner();

    void setOwner(ScmWorkspace owner);

    List<String> getBaselineItemIds();
}
