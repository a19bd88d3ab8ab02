// Stand-in for the source-control API library: turns a user's name pattern ('*' any text, '?' one
// character) into a LIKE pattern with '\' as escape character.
package com.ibm.team.scm.common.internal.util;

public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * The LIKE pattern of {@code pattern}: '*' becomes '%', '?' becomes '_', the LIKE characters
     * '%', '_' and '\' of the pattern are escaped; with {@code leadingWildcard} or
     * {@code trailingWildcard} the pattern may have any text before or after.
     */
    public static String convertToQueryPattern(String pattern, boolean leadingWildcard, boolean trailingWildcard) {
        StringBuilder result = new StringBuilder(pattern.length() + 4);
        if (leadingWildcard) {
            result.append('%');
        }
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
            case '*':
                result.append('%');
                break;
            case '?':
                result.append('_');
                break;
            case '%':
            case '_':
            case '\\':
                result.append('\\').append(c);
                break;
            default:
                result.append(c);
            }
        }
        if (trailingWildcard) {
            result.append('%');
        }
        return result.toString();
    }
}
