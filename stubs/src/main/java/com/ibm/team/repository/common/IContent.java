// Stand-in for the host platform: the descriptor of a stored content (a file's bytes).
package com.ibm.team.repository.common;

public interface IContent {

    UUID getContentId();

    String getContentType();

    String getCharacterEncoding();

    long getRawLength();
}
