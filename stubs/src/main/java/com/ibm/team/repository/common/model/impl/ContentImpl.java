// Stand-in for the host platform: the implementation of content descriptors.
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContentImpl extends HelperImpl implements Content {

    public ContentImpl() {
        super(RepositoryPackage.eINSTANCE.getContent());
    }

    public UUID getContentId() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getContent_ContentId());
    }

    public void setContentId(UUID contentId) {
        eSet(RepositoryPackage.eINSTANCE.getContent_ContentId(), contentId);
    }

    public String getContentType() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContent_ContentType());
    }

    public void setContentType(String contentType) {
        eSet(RepositoryPackage.eINSTANCE.getContent_ContentType(), contentType);
    }

    public String getCharacterEncoding() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContent_CharacterEncoding());
    }

    public void setCharacterEncoding(String characterEncoding) {
        eSet(RepositoryPackage.eINSTANCE.getContent_CharacterEncoding(), characterEncoding);
    }

    public long getRawLength() {
        return (Long) eGet(RepositoryPackage.eINSTANCE.getContent_RawLength());
    }

    public void setRawLength(long rawLength) {
        eSet(RepositoryPackage.eINSTANCE.getContent_RawLength(), rawLength);
    }

    public LineDelimiter getLineDelimiter() {
        return (LineDelimiter) eGet(RepositoryPackage.eINSTANCE.getContent_LineDelimiter());
    }

    public void setLineDelimiter(LineDelimiter lineDelimiter) {
        eSet(RepositoryPackage.eINSTANCE.getContent_LineDelimiter(), lineDelimiter);
    }

    public HashCode getRawHashCode() {
        return (HashCode) eGet(RepositoryPackage.eINSTANCE.getContent_Hash());
    }

    public void setRawHashCode(HashCode hash) {
        eSet(RepositoryPackage.eINSTANCE.getContent_Hash(), hash);
    }

    public UUID getDeltaPredecessor() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getContent_DeltaPredecessor());
    }

    public void setDeltaPredecessor(UUID deltaPredecessor) {
        eSet(RepositoryPackage.eINSTANCE.getContent_DeltaPredecessor(), deltaPredecessor);
    }
}
