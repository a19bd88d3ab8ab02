// Stand-in for the host platform: thrown when stored content has moved to another place.
package com.ibm.team.repository.common;

public class ContentMovedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private java.net.URI contentURI;

    public ContentMovedException() {
        super();
    }

    public ContentMovedException(String message) {
        super(message);
    }

    public ContentMovedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentMovedException(Throwable cause) {
        super(cause);
    }

    public ContentMovedException(String message, java.net.URI contentURI) {
        super(message);
        this.contentURI = contentURI;
    }

    /** Where the content is now. */
    public java.net.URI getContentURI() {
        return contentURI;
    }
}
