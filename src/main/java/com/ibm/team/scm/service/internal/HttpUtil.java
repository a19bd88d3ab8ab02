package com.ibm.team.scm.service.internal;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the conditional, caching and range headers of a content request.
 */
public class HttpUtil {

    /** One byte range of a Range header, with inclusive ends, and whether the entity holds it. */
    public static class ByteRange {
        public final long start;
        public final long end;
        public final boolean satisfiable;

        public ByteRange(long start, long end, boolean satisfiable) {
            this.start = start;
            this.end = end;
            this.satisfiable = satisfiable;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns the byte ranges of the request's Range header for an entity of the given length;
     * empty when there is no header or it is not a valid "bytes=" list (then the whole entity is
     * sent). Ends are clamped to the entity; the satisfiable ranges come in ascending order with
     * overlapping ones joined, followed by the unsatisfiable ones.
     */
    public static ArrayList<ByteRange> getByteRanges(HttpServletRequest request, long contentLength) {
        ArrayList<ByteRange> result = new ArrayList<ByteRange>();
        String header = request.getHeader("Range"); //$NON-NLS-1$
        if (header == null) {
            return result;
        }
        header = removeWhiteSpace(header);
        if (!header.toLowerCase().startsWith("bytes=")) { //$NON-NLS-1$
            return result;
        }
        List<ByteRange> satisfiable = new ArrayList<ByteRange>();
        List<ByteRange> unsatisfiable = new ArrayList<ByteRange>();
        for (String spec : header.substring("bytes=".length()).split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
            if (spec.isEmpty()) {
                continue;
            }
            int dash = spec.indexOf('-');
            if (dash < 0) {
                return new ArrayList<ByteRange>();
            }
            long start;
            long end;
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    start = Math.max(0, contentLength - suffix);
                    end = suffix == 0 ? -1 : contentLength - 1;
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    end = dash == spec.length() - 1 ? contentLength - 1
                            : Math.min(Long.parseLong(spec.substring(dash + 1)), contentLength - 1);
                    if (dash < spec.length() - 1 && Long.parseLong(spec.substring(dash + 1)) < start) {
                        return new ArrayList<ByteRange>();
                    }
                }
            } catch (NumberFormatException e) {
                return new ArrayList<ByteRange>();
            }
            if (start < 0) {
                return new ArrayList<ByteRange>();
            }
            if (start < contentLength && end >= start) {
                satisfiable.add(new ByteRange(start, end, true));
            } else {
                unsatisfiable.add(new ByteRange(start, end, false));
            }
        }
        Collections.sort(satisfiable, Comparator.comparingLong(r -> r.start));
        for (ByteRange r : satisfiable) {
            ByteRange last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && r.start <= last.end + 1) {
                result.set(result.size() - 1, new ByteRange(last.start, Math.max(last.end, r.end), true));
            } else {
                result.add(r);
            }
        }
        result.addAll(unsatisfiable);
        return result;
    }

    /** A new random boundary for a multipart/byteranges body. */
    public static String generateBoundary() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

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
