// Stand-in for the source-control API library: the plain implementation of OslcLinkDTO, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest2.dto.OslcLinkDTO;

public class OslcLinkDTOImpl implements OslcLinkDTO {

    private String linkTypeId;
    private String targetUri;
    private String targetComment;
    private String targetContentType;
    private String targetExtraInfo;

    public String getLinkTypeId() {
        return linkTypeId;
    }

    public void setLinkTypeId(String linkTypeId) {
        this.linkTypeId = linkTypeId;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }

    public String getTargetComment() {
        return targetComment;
    }

    public void setTargetComment(String targetComment) {
        this.targetComment = targetComment;
    }

    public String getTargetContentType() {
        return targetContentType;
    }

    public void setTargetContentType(String targetContentType) {
        this.targetContentType = targetContentType;
    }

    public String getTargetExtraInfo() {
        return targetExtraInfo;
    }

    public void setTargetExtraInfo(String targetExtraInfo) {
        this.targetExtraInfo = targetExtraInfo;
    }
}
