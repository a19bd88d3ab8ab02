// Stand-in for the host platform: one media range of an HTTP Accept header, such as
// "text/html;q=0.8".
package com.ibm.team.jfs.app.http.util;

public class MediaRange {

    private final String type;

    public MediaRange(String type) {
        this.type = type;
    }

    /** The media type without parameters, such as "text/html". */
    public String getType() {
        return type;
    }
}
