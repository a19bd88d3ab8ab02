// Stand-in for the source-control API library: an access group as the rich-client REST API shows
// it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmAccessGroup {

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getGroupContextId();

    void setGroupContextId(String groupContextId);
}
