// Stand-in for the host platform: a text of a feed entry, with its kind.
package com.ibm.team.repository.service.feed;

public interface IFeedText {

    /** How the text is to be read. */
    enum Type {
        TEXT, HTML, XHTML
    }
}
