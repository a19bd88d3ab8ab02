// Stand-in for the host platform: a stored content as the content service hands it out or takes
// it in: its bytes (a stream) and descriptive values.
package com.ibm.team.repository.common.transport;

import java.io.InputStream;
import java.util.Date;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

public class TeamContent {

    private final String uri;
    private UUID contentId;
    private String mediaType;
    private String characterEncoding;
    private LineDelimiter lineDelimiter;
    private UUID predecessorContentId;
    private HashCode contentHashCode;
    private long size;
    private Date lastModified;
    private InputStream inputStream;

    public TeamContent(String uri) {
        this.uri = uri;
    }

    public UUID getContentId() {
        return contentId;
    }

    public void setContentId(UUID contentId) {
        this.contentId = contentId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public LineDelimiter getLineDelimiter() {
        return lineDelimiter;
    }

    public void setLineDelimiter(LineDelimiter lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
    }

    public UUID getPredecessorContentId() {
        return predecessorContentId;
    }

    public void setPredecessorContentId(UUID predecessorContentId) {
        this.predecessorContentId = predecessorContentId;
    }

    public HashCode getContentHashCode() {
        return contentHashCode;
    }

    public void setContentHashCode(HashCode contentHashCode) {
        this.contentHashCode = contentHashCode;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
