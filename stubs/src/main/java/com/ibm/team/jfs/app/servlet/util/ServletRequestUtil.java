// Stand-in for the host platform: helpers that read parts of a servlet request.
package com.ibm.team.jfs.app.servlet.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import com.ibm.team.jfs.app.http.util.MediaRange;

public final class ServletRequestUtil {

    private ServletRequestUtil() {
    }

    /** The media ranges of all Accept headers of the request, in the order given. */
    public static MediaRange[] parseAcceptContentHeaders(HttpServletRequest request) {
        List<MediaRange> ranges = new ArrayList<MediaRange>();
        Enumeration<String> headers = request.getHeaders("Accept"); //$NON-NLS-1$
        while (headers != null && headers.hasMoreElements()) {
            for (String part : headers.nextElement().split(",")) { //$NON-NLS-1$
                int semi = part.indexOf(';');
                String type = (semi == -1 ? part : part.substring(0, semi)).trim();
                if (!type.isEmpty()) {
                    ranges.add(new MediaRange(type.toLowerCase(Locale.ROOT)));
                }
            }
        }
        return ranges.toArray(new MediaRange[ranges.size()]);
    }
}
