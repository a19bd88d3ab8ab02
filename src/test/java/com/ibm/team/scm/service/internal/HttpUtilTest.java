/*
 * Tests the request-header helpers of HttpUtil against fake requests built by request(). It covers
 * byte ranges resolved against a 100-byte entity, entity tags gathered across repeated header
 * lines, and no-cache detection. request() returns a dynamic proxy that answers only the three
 * header getters, so any other method HttpUtil calls throws UnsupportedOperationException and the
 * test fails. ranges() turns HttpUtil's result into a short string, so each case fits in one
 * assertion.
 */
package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The Range, entity-tag and no-cache rules that content downloads rest on. */
public class HttpUtilTest {

    /** A request with the given header name/value pairs; a name may repeat. */
    public static HttpServletRequest request(String... headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpUtilTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    // Every call first gathers all values given for the requested name, in order;
                    // names match case-insensitively, and each of the three getters takes the
                    // header name as its first argument.
                    List<String> values = new ArrayList<String>();
                    for (int i = 0; i < headers.length; i += 2) {
                        if (headers[i].equalsIgnoreCase((String) a[0])) {
                            values.add(headers[i + 1]);
                        }
                    }
                    switch (m.getName()) {
                    case "getHeader":
                        // Returns the first value, or null when the header is absent.
                        return values.isEmpty() ? null : values.get(0);
                    case "getHeaders":
                        return Collections.enumeration(values);
                    case "getDateHeader":
                        try {
                            // Returns -1 when the header is absent and otherwise parses an RFC
                            // 1123 date; a malformed date is turned into IllegalArgumentException,
                            // the exception the servlet API specifies for a date header that
                            // cannot be converted.
                            return values.isEmpty() ? -1L : ZonedDateTime.parse(values.get(0),
                                    DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                        } catch (RuntimeException e) {
                            throw new IllegalArgumentException(e);
                        }
                    default:
                        throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    private static String ranges(String range) {
        StringBuilder b = new StringBuilder();
        for (HttpUtil.ByteRange r : HttpUtil.getByteRanges(request("Range", range), 100)) {
            // Satisfiable ranges print as start-end and unsatisfiable ones as the start followed
            // by '!', so a range starting past the 100-byte entity prints as, for example, 200!.
            b.append(r.satisfiable ? r.start + "-" + r.end + " " : r.start + "! ");
        }
        return b.toString().trim();
    }

    @Test
    public void byteRangesAreClampedSortedAndJoined() {
        // 50- becomes 50-99; 5-19 and 0-9 overlap and merge into 0-19; -10, the last ten bytes,
        // becomes 90-99, which lies inside 50-99. What remains is sorted by start.
        assertEquals("0-19 50-99", ranges("bytes=50-, 5-19, 0-9, -10"));
        // An end past the entity is clamped to the last byte, 99.
        assertEquals("90-99", ranges("bytes=90-200"));
        // The unit name is accepted in either case, and the ranges are sorted, so 0-0 comes before
        // 20-21.
        assertEquals("0-0 20-21", ranges("Bytes=20-21,0-0"));
        // A range starting beyond the entity stays in the list, marked unsatisfiable, and is
        // placed by its start after 3-3.
        assertEquals("3-3 200!", ranges("bytes=200-300,3-3"));
        // invalid headers are ignored, so the whole entity is sent
        assertEquals("", ranges("bytes=5-3"));
        // A single malformed entry discards the whole header, not just that entry.
        assertEquals("", ranges("bytes=1-2,x"));
        assertEquals("", ranges("lines=0-1"));
        // With no Range header at all, the list is empty, the same result as an invalid header.
        assertTrue(HttpUtil.getByteRanges(request(), 100).isEmpty());
    }

    @Test
    public void tagsOfAllHeaderLinesAreParsed() {
        // Tags from both If-Match lines are combined in order; whitespace around them is dropped,
        // and the weak prefix W/ stays part of the tag.
        assertEquals(List.of("\"a\"", "W/\"b\"", "\"d\""),
                HttpUtil.parseTags(request("If-Match", " \"a\" , W/\"b\"", "If-Match", "\"d\""), "If-Match"));
        // Each value must be rejected: two tags with no comma, an unquoted tag, an unterminated
        // quote, and a weak prefix on an unquoted value.
        for (String bad : new String[] { "\"a\" \"b\"", "a", "\"a", "W/b" }) {
            try {
                HttpUtil.parseTags(request("If-Match", bad), "If-Match");
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // the header is not a tag list
            }
        }
    }

    @Test
    public void noCacheIsRequestedByCacheControlOrPragma() {
        // The directive is matched case-insensitively and found among other comma-separated
        // directives.
        assertTrue(HttpUtil.isNoCacheRequested(request("Cache-Control", "max-age=0, No-Cache")));
        assertTrue(HttpUtil.isNoCacheRequested(request("Pragma", "no-cache")));
        // max-age=0 alone does not count as a no-cache request.
        assertFalse(HttpUtil.isNoCacheRequested(request("Cache-Control", "max-age=0")));
    }
}
