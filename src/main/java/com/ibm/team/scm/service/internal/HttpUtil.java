package com.ibm.team.scm.service.internal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the conditional and caching headers of a content request.
 */
public class HttpUtil {

    /** Returns the header value with all white space removed. */
    public static String removeWhiteSpace(String header) {
        return header.replaceAll("\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the entity tags of every occurrence of the given header, each as written (a strong
     * tag "x", or a weak tag W/"x").
     *
     * @throws IllegalArgumentException if a value is not a comma separated list of entity tags
     */
    public static List<String> parseTags(HttpServletRequest request, String headerName) {
        List<String> tags = new ArrayList<String>();
        for (Enumeration<String> e = request.getHeaders(headerName); e != null && e.hasMoreElements();) {
            String value = removeWhiteSpace(e.nextElement());
            int i = 0;
            while (i < value.length()) {
                int start = i;
                if (value.startsWith("W/", i) || value.startsWith("w/", i)) { //$NON-NLS-1$ //$NON-NLS-2$
                    i += 2;
                }
                int end = i < value.length() && value.charAt(i) == '"' ? value.indexOf('"', i + 1) : -1;
                if (end < 0) {
                    throw new IllegalArgumentException(value);
                }
                tags.add(value.substring(start, end + 1));
                i = end + 1;
                if (i < value.length()) {
                    if (value.charAt(i) != ',') {
                        throw new IllegalArgumentException(value);
                    }
                    i++;
                }
            }
        }
        return tags;
    }

    /** Whether the request asks that no cache answer it (Cache-Control or Pragma no-cache). */
    public static boolean isNoCacheRequested(HttpServletRequest request) {
        String cacheControl = request.getHeader("Cache-Control"); //$NON-NLS-1$
        String pragma = request.getHeader("Pragma"); //$NON-NLS-1$
        return (cacheControl != null && cacheControl.toLowerCase().contains("no-cache")) //$NON-NLS-1$
                || (pragma != null && pragma.toLowerCase().contains("no-cache")); //$NON-NLS-1$
    }
}
