package com.ibm.team.scm.service.internal.content;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The status a content GET answers for its conditional headers (content is immutable, with the
 * single entity tag "immutable"), decided before any content is streamed.
 */
public class ConditionalGetTest {
    private static final String DATE = "Tue, 15 Nov 1994 08:12:31 GMT";
    private static final String EPOCH = "Thu, 01 Jan 1970 00:00:00 GMT";

    /** A request with the given header name/value pairs; a name may repeat. */
    static HttpServletRequest request(String... headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(ConditionalGetTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    List<String> values = new ArrayList<String>();
                    for (int i = 0; i < headers.length; i += 2) {
                        if (headers[i].equalsIgnoreCase((String) a[0])) {
                            values.add(headers[i + 1]);
                        }
                    }
                    switch (m.getName()) {
                    case "getHeader":
                        return values.isEmpty() ? null : values.get(0);
                    case "getHeaders":
                        return Collections.enumeration(values);
                    case "getDateHeader":
                        try {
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

    private static Object call(String name, String... headers) throws Exception {
        Method m = VersionedContentService.class.getDeclaredMethod(name, HttpServletRequest.class);
        m.setAccessible(true);
        return m.invoke(new VersionedContentService(), request(headers));
    }

    private static int status(String... headers) throws Exception {
        return (Integer) call("processGetRequestCacheHeaders", headers);
    }

    @Test
    public void conditionalHeadersDecideTheStatus() throws Exception {
        assertEquals(200, status());
        assertEquals(412, status("If-Match", "\"other\""));
        assertEquals(412, status("If-Match", "W/\"immutable\""));
        assertEquals(200, status("If-Match", "\"other\", \"immutable\""));
        assertEquals(200, status("If-Match", "*"));
        assertEquals(304, status("If-None-Match", "\"other\", \"immutable\""));
        assertEquals(304, status("If-None-Match", "*"));
        // a valid tag list decides alone; a malformed one falls back to the date
        assertEquals(200, status("If-None-Match", "\"other\"", "If-Modified-Since", DATE));
        assertEquals(304, status("If-None-Match", "bad", "If-Modified-Since", DATE));
        assertEquals(304, status("If-Modified-Since", DATE));
        assertEquals(200, status("If-Modified-Since", "yesterday"));
        // a failed If-Range sends the whole entity even when the tag would give 304
        assertEquals(200, status("Range", "bytes=0-1", "If-Range", "\"other\"", "If-None-Match", "\"immutable\""));
        assertEquals(304, status("Range", "bytes=0-1", "If-Range", "\"immutable\"", "If-None-Match", "\"immutable\""));
    }

    @Test
    public void ifRangeMatchesOnlyTheStrongTagOrTheLastModifiedDate() throws Exception {
        assertEquals(true, call("ifRangeMatches"));
        assertEquals(true, call("ifRangeMatches", "If-Range", "\"immutable\""));
        assertEquals(false, call("ifRangeMatches", "If-Range", "W/\"immutable\""));
        assertEquals(false, call("ifRangeMatches", "If-Range", "\"other\""));
        assertEquals(true, call("ifRangeMatches", "If-Range", EPOCH));
        assertEquals(false, call("ifRangeMatches", "If-Range", DATE));
    }
}
