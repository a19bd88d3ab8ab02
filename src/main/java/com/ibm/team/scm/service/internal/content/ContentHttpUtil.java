/*
 * Writes error responses for content HTTP requests. sendError resets an uncommitted response and
 * sends a plain error. The serializeError overloads all funnel into the six-argument form, filling
 * in a null status, which is then derived from the exception, and JSON as the default media type.
 * That form checks its arguments, and it only logs when the response is already committed.
 * Otherwise it resets the response, sets the status and any Location header, and serializes the
 * exception as JSON into a buffered stream. If serializing fails, it falls back to sendError,
 * unless a SocketException in the cause chain shows the client is gone.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.internal.repository.rcp.streams.NonClosingOutputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedOutputStream;
import com.ibm.team.repository.common.ContentMovedException;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.scm.service.internal.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

public class ContentHttpUtil {
    
    public ContentHttpUtil() {
        super();
    }
    
    /**
     * A null or already committed response is ignored, because headers can no longer change once
     * committed, and reset discards any buffered body and headers first.
     */
    public static void sendError(HttpServletResponse response, int errorCode, String message) {
        if (response != null && !response.isCommitted()) {
            response.reset();
            ServerHttpUtil.sendError(response, errorCode, message);
        }
    }

    public static void serializeError(HttpServletRequest request,
            HttpServletResponse response, String repoUri, Throwable ex)
                    throws IOException {
            serializeError(request, response, repoUri, ex, null);
        }

    public static void serializeError(HttpServletRequest request,
            HttpServletResponse response, String repoUri, Throwable ex, Integer status)
                    throws IOException {
            serializeError(request, response, repoUri, ex, status, MediaType.JSON);
        }

    /**
     * The message is wrapped in a new Exception so that the serialized body carries it with the
     * given status.
     */
    public static void serializeError(final HttpServletRequest request,
            final HttpServletResponse response, String repoUri, int status, String msg)
                    throws IOException {
            serializeError(request, response, repoUri, new Exception(msg), status);
        }

    public static void serializeError(HttpServletRequest request,
            HttpServletResponse response, String repoUri, Throwable ex, Integer status, MediaType defaultType)
                    throws IOException {
            if (request == null) {
                throw new IllegalArgumentException("request must not be null");
            }

            if (response == null) {
                throw new IllegalArgumentException("response must not be null");
            }

            if (repoUri == null) {
                throw new IllegalArgumentException("repoUri must not be null");
            }

            if (ex == null) {
                // A null exception becomes a plain Exception with a null message.
                serializeError(request, response, repoUri, new Exception((String) null), status, defaultType);
                return;
            }

            // A committed response can no longer take a status or headers, so the error is only
            // logged.
            if (response.isCommitted()) {
                LogFactory.getLog(ContentHttpUtil.class).warn(ex.getMessage(), ex);
                return;
            }

            response.reset();
            ServerHttpUtil.setContentType(request, response, defaultType);

            MediaType mimeType = ServerHttpUtil.getRequestedRepresentation(request);
            if (mimeType == MediaType.ANY) {
                mimeType = defaultType;
            }

            CharsetEncoding charset = ServerHttpUtil.getCharset(request);

            // An explicit status wins: passing 404 gives 404 whatever the exception, and null maps
            // the exception to a code.
            Integer errorCode = status != null ? status : new Integer(ServerHttpUtil
                    .toHttpStatusCode(ex));
            response.setStatus(errorCode.intValue());
            
            if (ex instanceof ContentMovedException) {
                String locationURL = ((ContentMovedException) ex).getContentURI().toString();
                if (locationURL != null) {
                    ServerHttpUtil.setLocationHeader(response, locationURL);
                }
            }

            // Ensure bufferred output stream to ensure there is always a buffer 
            // to hold all of the bytes to send.  This may be better tuned for 
            // larger content which might not always be buffered.  
            OutputStream output = new UnsynchronizedBufferedOutputStream(response.getOutputStream());
            try {

                // Only the declared content type follows the request; the body below is always
                // written by a JSON serializer, even when it is labeled text/plain.
                if (mimeType == MediaType.JSON) {
                    ServerHttpUtil.setContentType(MediaType.JSON, charset, response);
                } else {
                    ServerHttpUtil.setContentType(MediaType.TEXT_PLAIN, charset, response);
                }

                ISerializer2 serializer = ISerializer2.FACTORY.newInstance(MediaType.JSON, repoUri,
                        ServerHttpUtil.prettyPrintRequested(request), null);
                // The writer sits on a NonClosingOutputStream so that writer.close() flushes the
                // text without closing output, which is flushed and closed after the try.
                Writer writer = HttpUtil.createWriter(new NonClosingOutputStream(output),
                        charset);
                serializer.serializeException(ex, errorCode, writer);
                writer.close();
            } catch (Throwable t) {

                // This logs the original exception ex; the failure t is logged below only when the
                // socket is still alive.
                LogFactory.getLog(ContentHttpUtil.class).warn(Messages.getString("ContentHttpUtil.ERROR_MARSHALLING"), ex); //$NON-NLS-1$

                // no point sending the error when the socket is gone
                boolean wasCausedBySocketException = false;
                Throwable topT = t;
                // Walks the cause chain. For example, an IOException caused by a SocketException
                // means the client disconnected, so no fallback is sent.
                while(t != null) {
                    if(t instanceof SocketException) {
                        wasCausedBySocketException = true;
                        break;
                    }
                    t = t.getCause();
                }
                if(!wasCausedBySocketException) {
                    LogFactory.getLog(ContentHttpUtil.class).warn(topT.getMessage(), topT);
                    // sendError acts only on an uncommitted response, so if the serializer already
                    // flushed part of the body, this fallback does nothing.
                    sendError(response, errorCode.intValue(), ex.getMessage());
                }
            }

            // Runs on both the success and failure paths, and an IOException from flushing or
            // closing propagates to the caller.
            output.flush();
            output.close();
            response.flushBuffer();
        }
}
