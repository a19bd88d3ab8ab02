// Stand-in for the host platform: encoding of location path segments and query strings.
package com.ibm.team.repository.common.internal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationUtil {

    private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

    private LocationUtil() {
    }

    /** URL-encodes {@code s} as one path segment (also '/' is escaped; blanks become %20). */
    public static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, UTF8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s.replace("+", "%2B"), UTF8); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Parses "a=1&b=2&a=3" into {a=[1,3], b=[2]}; names and values are decoded. */
    public static Map<String, String[]> parseQueryParameters(String query) {
        Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
        if (query != null && query.length() > 0) {
            for (String pair : query.split("&")) { //$NON-NLS-1$
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name;
                String value;
                try {
                    name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    value = eq < 0 ? "" : decode(pair.substring(eq + 1)); //$NON-NLS-1$
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e); // UTF-8 is always supported
                }
                List<String> values = lists.get(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    lists.put(name, values);
                }
                values.add(value);
            }
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        return result;
    }
}
