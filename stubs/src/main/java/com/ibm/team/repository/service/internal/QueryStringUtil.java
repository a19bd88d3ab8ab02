// Stand-in for the host platform: parses the query string of a request URL.
package com.ibm.team.repository.service.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QueryStringUtil {

    private QueryStringUtil() {
    }

    /** Maps each parameter name to its values, in order; null or empty gives an empty map. */
    public static Map<String, List<String>> parseQueryString(String queryString) {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        if (queryString == null || queryString.length() == 0) {
            return result;
        }
        for (String pair : queryString.split("&")) { //$NON-NLS-1$
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1)); //$NON-NLS-1$
            result.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
