// Stand-in for the host platform: helpers for services that answer HTTP requests: the media type
// and encoding a request asks for (Accept, Accept-Charset), content type and Location headers, the
// HTTP status of an exception, and an error answer with the exception serialized in its body.
package com.ibm.team.repository.common.transport;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

import com.ibm.team.repository.common.ContentMovedException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;

public class ServerHttpUtil {

    /** The request parameter that asks for indented output: {@code prettyPrint=true}. */
    private static final String PRETTY_PRINT_PARAMETER = "prettyPrint"; //$NON-NLS-1$

    /**
     * The first media type of the Accept header that is known here; ANY when the header is absent,
     * names a wildcard first, or names none that is known.
     */
    public static MediaType getRequestedRepresentation(HttpServletRequest request) {
        String accept = request.getHeader("Accept"); //$NON-NLS-1$
        if (accept != null) {
            for (String part : accept.split(",")) { //$NON-NLS-1$
                MediaType type = MediaType.fromMimeType(part);
                if (type != null) {
                    return type;
                }
            }
        }
        return MediaType.ANY;
    }

    /**
     * The first encoding of the Accept-Charset header that is known here (a wildcard takes UTF-8);
     * UTF-8 when the header is absent or names none that is known.
     */
    public static CharsetEncoding getCharset(HttpServletRequest request) {
        String accept = request.getHeader("Accept-Charset"); //$NON-NLS-1$
        if (accept != null) {
            for (String part : accept.split(",")) { //$NON-NLS-1$
                int semi = part.indexOf(';');
                String name = (semi < 0 ? part : part.substring(0, semi)).trim();
                if (name.equals("*")) { //$NON-NLS-1$
                    return CharsetEncoding.UTF8;
                }
                CharsetEncoding encoding = CharsetEncoding.fromName(name);
                if (encoding != null) {
                    return encoding;
                }
            }
        }
        return CharsetEncoding.UTF8;
    }

    public static boolean prettyPrintRequested(HttpServletRequest request) {
        return Boolean.parseBoolean(request.getParameter(PRETTY_PRINT_PARAMETER));
    }

    public static void setContentType(MediaType type, CharsetEncoding charset, HttpServletResponse response) {
        response.setContentType(type + ";charset=" + charset); //$NON-NLS-1$
    }

    /** Sets the type the request asks for ({@code defaultType} if it takes any) in its encoding. */
    public static void setContentType(HttpServletRequest request, HttpServletResponse response, MediaType defaultType) {
        MediaType type = getRequestedRepresentation(request);
        setContentType(type == MediaType.ANY ? defaultType : type, getCharset(request), response);
    }

    public static void setLocationHeader(HttpServletResponse response, String location) {
        response.setHeader("Location", location); //$NON-NLS-1$
    }

    /** The HTTP status that answers a request that failed with {@code t}. */
    public static int toHttpStatusCode(Throwable t) {
        if (t instanceof BadRequestException || t instanceof IllegalArgumentException) {
            return HttpServletResponse.SC_BAD_REQUEST;
        }
        if (t instanceof NotLoggedInException) {
            return HttpServletResponse.SC_UNAUTHORIZED;
        }
        if (t instanceof PermissionDeniedException) {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        if (t instanceof ItemNotFoundException) {
            return HttpServletResponse.SC_NOT_FOUND;
        }
        if (t instanceof StaleDataException) {
            return HttpServletResponse.SC_CONFLICT;
        }
        if (t instanceof ContentMovedException) {
            return HttpServletResponse.SC_MOVED_PERMANENTLY;
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /** Sends an error answer; if the client is gone (the send fails) that is only logged. */
    public static void sendError(HttpServletResponse response, int status, String message) {
        try {
            response.sendError(status, message);
        } catch (IOException e) {
            LogFactory.getLog(ServerHttpUtil.class).warn("Failed to send error " + status, e); //$NON-NLS-1$
        }
    }

    /**
     * Answers the request with the status of {@code t} and {@code t} serialized in the media type
     * the request asks for (JSON if it takes any, else plain text unless it asks for JSON). A
     * response that is already committed can't be changed: then the failure is only logged.
     */
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryUrl,
            Throwable t) throws IOException {
        if (response.isCommitted()) {
            LogFactory.getLog(ServerHttpUtil.class).warn(t.getMessage(), t);
            return;
        }
        response.reset();
        MediaType type = getRequestedRepresentation(request);
        if (type != MediaType.TEXT_PLAIN) {
            type = MediaType.JSON;
        }
        CharsetEncoding charset = getCharset(request);
        int status = toHttpStatusCode(t);
        response.setStatus(status);
        setContentType(type, charset, response);
        if (t instanceof ContentMovedException && ((ContentMovedException) t).getContentURI() != null) {
            setLocationHeader(response, ((ContentMovedException) t).getContentURI().toString());
        }
        ISerializer2 serializer = ISerializer2.FACTORY.newInstance(type, repositoryUrl, prettyPrintRequested(request), null);
        Writer writer = HttpUtil.createWriter(response.getOutputStream(), charset);
        serializer.serializeException(t, Integer.valueOf(status), writer);
        writer.close();
    }
}
