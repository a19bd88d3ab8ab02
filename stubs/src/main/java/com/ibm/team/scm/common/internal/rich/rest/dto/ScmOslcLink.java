// Stand-in for the source-control API library: a link from a change set to a change request given
// by URI.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmOslcLink {

    String getLinkTypeId();

    void setLinkTypeId(String linkTypeId);

    String getTargetUri();

    void setTargetUri(String targetUri);

    String getTargetComment();

    void setTargetComment(String targetComment);

    String getTargetContentType();

    void setTargetContentType(String targetContentType);

    String getTargetExtraInfo();

    void setTargetExtraInfo(String targetExtraInfo);
}
