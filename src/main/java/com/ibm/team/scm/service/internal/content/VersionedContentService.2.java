package com.ibm.team.scm.service.internal.content;

import com.ibm.team.internal.repository.rcp.streams.LengthCountingOutputStream;
import com.ibm.team.internal.repository.rcp.streams.RangeOutputStream;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.AbstractActivationManagerOwner;
import com.ibm.team.repository.common.transport.internal.registry.IAbstractServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.rdb.DbDataValidityUtil;
import com.ibm.team.repository.service.internal.util.LargeTimeUnit;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.HttpUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/**
 * The Versioned Content Service (VCS).
 */
public class VersionedContentService extends TeamRawService implements IVersionedContentService,
        IScmInternalServerSideContentService {

    
    private double MINIMUM_DELTA_COMPRESSION_RATIO;
    private long MINIMUM_DELTA_COMPRESSION_SIZE;
    private long MAXIMUM_IN_MEMORY_SIZE;         // Greater than this size must be buffered to disk for compression
    
	// Shall we use delta compression ?
	private boolean DELTA_COMPRESSION_ENABLED = true;

	// Shall we use gzip compression ?
	private boolean USE_GZIP_COMPRESSION = true;

    private File compressionTempDir;
    
    private int MAX_CHUNK_SIZE;
    private long MAX_CONTENT_SIZE;
    
    private void initialize() {
        Log log = getLog();
        
        DELTA_COMPRESSION_ENABLED = getBooleanConfigProperty("vcs.compression.delta.on"); //$NON-NLS-1$
        String message = DELTA_COMPRESSION_ENABLED ? "Delta compression was turned on by server configuration file." : "Delta compression was turned off by server configuration file."; //$NON-NLS-1$ //$NON-NLS-2$
        log.info(message); 
        
        // Determine the required degree of content compression: the lower the number, the better the compression
        MINIMUM_DELTA_COMPRESSION_RATIO = getIntegerConfigProperty("vcs.compression.delta.minratio"); //$NON-NLS-1$
        // The configured value is a percentage, so 75 becomes a ratio of 0.75.
        MINIMUM_DELTA_COMPRESSION_RATIO = MINIMUM_DELTA_COMPRESSION_RATIO / 100.0;
        message = NLS.bind("Content service parameter setting: minimum compression ratio = {0}.", Double.valueOf(MINIMUM_DELTA_COMPRESSION_RATIO), new Object[0]); //$NON-NLS-1$
        log.info(message);
        
        // Determine the minimum file size needed for compression
        MINIMUM_DELTA_COMPRESSION_SIZE = getLongConfigProperty("vcs.compression.delta.minsize"); //$NON-NLS-1$
        message = NLS.bind("Content service parameter setting: minimum file size for compression = {0}.", Long.valueOf(MINIMUM_DELTA_COMPRESSION_SIZE), new Object[0]); //$NON-NLS-1$
        log.info(message);
        
        // Determine the maximum size of the in-memory compression buffer
        MAXIMUM_IN_MEMORY_SIZE = getIntegerConfigProperty("vcs.compression.maxbuffer"); //$NON-NLS-1$
        message = NLS.bind("Content service parameter setting: maximum compression buffer size = {0}.", Long.valueOf(MAXIMUM_IN_MEMORY_SIZE), new Object[0]); //$NON-NLS-1$
        log.info(message);
        
		USE_GZIP_COMPRESSION = getBooleanConfigProperty("vcs.compression.gzip.on"); //$NON-NLS-1$ 
		message = NLS.bind("Content service parameter setting: gzip content = {0}.", Boolean.valueOf(USE_GZIP_COMPRESSION), new Object[0]); //$NON-NLS-1$
		log.info(message);
		
        MAX_CHUNK_SIZE = getIntegerConfigProperty("vcs.maximum.chunk.size"); //$NON-NLS-1$
        MAX_CONTENT_SIZE = getLongConfigProperty("vcs.maximum.content.size"); //$NON-NLS-1$
        
        boolean configuredContentSize = true;
        // Zero or a negative value means no configured limit, so the size becomes Long.MAX_VALUE
        // and no warning is later issued for clamping it.
        if (MAX_CONTENT_SIZE <= 0) {
            MAX_CONTENT_SIZE = Long.MAX_VALUE;
            configuredContentSize = false;
        }
        
        // The chunk size may never exceed either the content limit or the LOB file size limit,
        // whichever is smaller.
        long hardMax = Math.min(MAX_CONTENT_SIZE, DbDataValidityUtil.MAX_LOB_FILE_SIZE);
        
        if (MAX_CHUNK_SIZE <= 0) {
            // An unset chunk size takes the hard maximum, capped to the int range so that the cast
            // cannot wrap.
            MAX_CHUNK_SIZE = (int)Math.min(Integer.MAX_VALUE, hardMax);
        } else if (MAX_CHUNK_SIZE > hardMax) {
            // The cast is safe here because hardMax is below MAX_CHUNK_SIZE, which is itself an
            // int.
            MAX_CHUNK_SIZE = (int)hardMax;
        }
        
        // MAX_CHUNK_SIZE is an int, but multiplying by the long literal promotes it, so this
        // cannot overflow: a chunk size of 1024 gives a ceiling of 1024 * 2^31 = 2^41 bytes (2
        // TiB).
        long maxPossibleSizeWithChunkSize = MAX_CHUNK_SIZE * 2147483648L;
        
        // The number of chunks is bounded, which bounds the total content size.
        if (maxPossibleSizeWithChunkSize < MAX_CONTENT_SIZE) {
            if (configuredContentSize) {
                message = NLS.bind(Messages.getString("VersionedContentService.2"), //$NON-NLS-1$
                        Long.valueOf(MAX_CONTENT_SIZE), new Object[]{Long.valueOf(maxPossibleSizeWithChunkSize)});
                log.warn(message);
            }
            
            // The configured content size is lowered to the chunk-bounded ceiling; the warning
            // above is only logged when a positive size was actually configured, since an unset
            // size was already widened to Long.MAX_VALUE.
            MAX_CONTENT_SIZE = maxPossibleSizeWithChunkSize;
        }
        
        message = NLS.bind("Content service parameter setting: max content size = {0}.", Long.valueOf(MAX_CONTENT_SIZE), new Object[0]); //$NON-NLS-1$
        log.info(message);
        
        message = NLS.bind("Content service parameter setting: max chunk size = {0}.", Integer.valueOf(MAX_CHUNK_SIZE), new Object[0]); //$NON-NLS-1$
        log.info(message);
        
        String tempDirName = getStringConfigProperty("vcs.tmpdir"); //$NON-NLS-1$
        compressionTempDir = new File(tempDirName);
        // The temporary directory must exist and be writable before compression can buffer content
        // larger than MAXIMUM_IN_MEMORY_SIZE to disk.
        ensureDirectoryExists(compressionTempDir);
        canWriteInDirectory(compressionTempDir);
    }
    
    private void warnAboutTemp(String tempDirName) {
        if (tempDirName.startsWith("/tmp")) { //$NON-NLS-1$
            getLog().warn(Messages.getString("VersionedContentService.WARN_TEMPDIR")); //$NON-NLS-1$
        }
    }
    
    private IInternalTransactionService getInternalTransactionService() {
        return (IInternalTransactionService) getService(IInternalTransactionService.class);
    }
    
    private String[] parseUri(String uri) throws BadRequestException {
        return uri.split("/"); //$NON-NLS-1$
    }
    
    private boolean ifRangeMatches(HttpServletRequest request) {
        String header = request.getHeader("If-Range"); //$NON-NLS-1$
        // With no If-Range header, the Range header is honoured unconditionally.
        if (header == null) return true;
        
        header = HttpUtil.removeWhiteSpace(header); // just to be safe
        // A value shorter than two characters cannot be told apart as an ETag or a date, so it is
        // not allowed to block the range.
        if (header.length() < 2) return true; // just to be safe
        
        // If the header starts with a quote or W/, it's an ETAG; otherwise, it's an HTTP date
        char first = header.charAt(0);
        char second = header.charAt(1);
        
        // A leading quote or W/ marks an ETag; anything else is treated as an HTTP date.
        if (first == '"' || ((first == 'W' || first == 'w') && second == '/')) {
            // It's an ETAG -- does it match ours ?
            try {
                List<String> tags = HttpUtil.parseTags(request, "If-Range"); //$NON-NLS-1$
                // There should be a single tag only; if not, we don't understand it and let it pass
                if (tags.size() != 1) return true;
                // Only matches if it is *strong*, and is of the right value:
                if (tags.get(0).equals("\"immutable\"")) return true; //$NON-NLS-1$
                // A weak tag, or any other value, does not match, so the whole entity is sent
                // instead of the range.
                return false;
            } catch (IllegalArgumentException e) {
                // Malformed ETAG: let it pass
                return true;
            }
        } else {
            // It's not a valid ETAG; try and test it as an HTTP date
            try {
                long date = request.getDateHeader("If-Range"); //$NON-NLS-1$
                // getDateHeader returns -1 for an absent header, so 0 is an epoch date rather than
                // absence and is let through.
                if (date == 0) {
                    // Weird: should never happen
                    return true;
                }
                // Any other date does not match.
                return false;
            } catch (IllegalArgumentException e) {
                // given header could not be converted to a date; let it pass
                return true;
            }
        }
    }
    
    /** @return HTTP status constant to return (200 = OK = process request normally, 304 = not modified, 412 = precondition failed)
     */
    private int processGetRequestCacheHeaders(HttpServletRequest request) {
        String header = null;
        
        // Every piece of content carries the single ETag "immutable", so If-Match fails with 412
        // only when that tag is absent from the list.
        header = request.getHeader("If-Match"); //$NON-NLS-1$
        if (header != null) {
            header = HttpUtil.removeWhiteSpace(header);
            if (!"*".equals(header)) { // just optimization... avoid parsing in that case //$NON-NLS-1$
                try {
                    List<String> tags = HttpUtil.parseTags(request, "If-Match"); //$NON-NLS-1$
                    if (!tags.contains("\"immutable\"")) return 412; //$NON-NLS-1$
                } catch (IllegalArgumentException e) {
                    // nada: note this means the client can send invalid content here and it won't get "400 Bad Request".
                }
            }
        }
        
        // Do we need to return partial-content ?
        if (request.getHeader("Range") != null) { // specific range has been requested for the entity //$NON-NLS-1$
            // If it matches, do nothing
            if (!ifRangeMatches(request)) {
                // We should send back the entire entity
                return 200;
            }
        }
        
    
        // If-None-Match takes precedence over If-Modified-Since: a valid tag list decides the
        // outcome here and the date is never consulted.
        header = request.getHeader("If-None-Match"); //$NON-NLS-1$
        if (header != null) {
            header = HttpUtil.removeWhiteSpace(header); // just to be safe
            if ("*".equals(header)) return 304; // just optimization... avoid parsing in this case //$NON-NLS-1$
            
            try {
                List<String> tags = HttpUtil.parseTags(request, "If-None-Match"); //$NON-NLS-1$
                if (tags.contains("\"immutable\"")) return 304; //$NON-NLS-1$
                return 200;
            } catch (IllegalArgumentException e) {
                // nada: an invalid header falls through to the "If-Modified-Since" check
            }
        }
        
        // Now we can (grumble) check if the entity has been modified since the given date & time
        try {
            // Because the content is immutable, any date that is present yields 304; only an
            // absent header yields 200.
            long headerDate = request.getDateHeader("If-Modified-Since"); //$NON-NLS-1$
            if (headerDate < 0) { // header is absent
                return 200;
            }
            // The content never changes, so it is never modified since any given date.
            return 304;
        } catch (IllegalArgumentException e) {
            // given header could not be converted to a date, so ignore it
            return 200;
        }
    }
    
    private void writeGetResponseCommonHeaders(HttpServletRequest request, HttpServletResponse response) {
        response.setHeader("Content-Disposition", "attachment"); //$NON-NLS-1$ //$NON-NLS-2$
        // Since the response will contain a "Content-Disposition" header, we don't need (SHOULD NOT)
        // add a "Content-Location" header
        
        response.setDateHeader("Last-Modified", 1L); //$NON-NLS-1$
        // Note: the above date should not be 0 (setDateHeader does have a check to avoid writing out a weird date)

        long currentTime = System.currentTimeMillis();
        response.setDateHeader("Date", currentTime); //$NON-NLS-1$
        
        response.setHeader("Accept-Ranges", "bytes"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Note: the "Vary" header is not required here since we don't make use of the "Accept" or "Encoding" or "Language" headers.
        
        if (HttpUtil.isNoCacheRequested(request)) {
            // Avoid any shared caching of the response
            response.setHeader("Cache-Control", String.format(Locale.ENGLISH, "%s, %s=%d", "private" /* Should be ignored by proxies */, "s-maxage", 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } else {
            // Content is immutable, so let it be cached for a long time
            long maxageMillis = LargeTimeUnit.months.millis(12);
            // The twelve-month lifetime is converted to seconds for s-maxage, while Expires uses
            // the same lifetime in milliseconds added to the Date header.
            long maxageSeconds = TimeUnit.MILLISECONDS.toSeconds(maxageMillis);
            long expires = currentTime + maxageMillis;
            
            response.setDateHeader("Expires", expires); //$NON-NLS-1$
            // Allow both proxies and clients to cache
            response.setHeader("Cache-Control", String.format(Locale.ENGLISH, "%s, %s=%d", "public" /* Okay to cache */, "s-maxage", maxageSeconds)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        // This tag is the value the If-Match, If-None-Match and If-Range checks compare against.
        response.setHeader("ETag", "\"immutable\""); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Note the content type is "application/octet-stream".
     * @param response
     */
    private void writeGetResponseHeaders(HttpServletRequest request, HttpServletResponse response, long uncompressedContentLength) {
        response.setStatus(200);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
        response.setContentType("application/octet-stream"); //$NON-NLS-1$

        // Set the content length if it will fit in the 32-bit range
        if (uncompressedContentLength <= Integer.MAX_VALUE) {
            response.setContentLength((int) uncompressedContentLength);
        }
    }
    
    private void writeGetResponseHeadersForSingleRange(HttpServletRequest request, HttpServletResponse response,
            long start, long end, long contentLength) {
        response.setStatus(206);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
    
        response.setContentType("application/octet-stream"); //$NON-NLS-1$
    
        // Content-Range for single entity response is mandatory, per spec!
        response.setHeader("Content-Range", new StringBuilder("bytes ").append(Long.toString(start)).append("-").append(Long.toString(end)).append("/").append(Long.toString(contentLength)).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    
        // Range ends are inclusive, so bytes 0-99 give a length of 100.
        long rangeLength = end - start + 1;
        // Set the content length if it will fit in the 32-bit range
        if (rangeLength <= Integer.MAX_VALUE) {
            response.setContentLength((int) rangeLength);
        }    
    }
    
    private void writeGetResponseHeadersForMultipleRanges(HttpServletRequest request, HttpServletResponse response, String boundary) {
        response.setStatus(206);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
    
        response.setContentType(new StringBuilder("multipart/byteranges; boundary=\"").append(boundary).append("\"").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    private void writeGetResponseHeadersForNotSatisfiable(HttpServletRequest request, HttpServletResponse response, long contentLength) {
        response.setStatus(416);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
    
        response.setContentType("application/octet-stream"); //$NON-NLS-1$
    
        response.setHeader("Content-Range", new StringBuilder("bytes */").append(Long.toString(contentLength)).toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    private void performGetCleanupPeriod(String uri, String[] segments, HttpServletRequest request, HttpServletResponse response, boolean sendBody, LengthCountingOutputStream[] out)
            throws IOException, TeamRepositoryException {
        // The cleanup period URI has the single segment "cleanupPeriod" with nothing after it.
        if (segments.length != 1) throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
        
        // The cleanup period is only reachable through the OSGi service registration
        // of the cleanup task, so it is obtained here via reflection.
        
        try {
            Map<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> map = null;
            try {
                // The activation owner map is reached reflectively; if the lookup fails, the error
                // is written to the response and no body is sent.
                Method m = OsgiServicesManager.INSTANCE.getClass().getDeclaredMethod("getBundleActivationOwnerMap"); //$NON-NLS-1$
                m.setAccessible(true);
                map = (Map<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>>)m.invoke(OsgiServicesManager.INSTANCE);
            } catch (Exception e) {
                ContentHttpUtil.serializeError(request,
                        response,
                        getRequestRepositoryURL(),
                        e);
                return;
            }
            
            Object proxy = null;
            for (IAbstractServiceElementDescriptor desc : map.keySet()) {
                if (VersionedContentCleanupTask.class.getName().equals(desc.getImplementationClassAttribute())) {
                    proxy = ((IExtensionServiceElementDescriptor)desc).getImplementation();
                    break;
                }
            }
            
            if (proxy == null) {
                throw new InternalRepositoryException("Failed to find VersionedContentCleanupTask"); //$NON-NLS-1$
            }
            
            // The registered implementation is a dynamic proxy, so the lifetime getter is called
            // through its invocation handler rather than directly.
            InvocationHandler h = Proxy.getInvocationHandler(proxy);
            long lifetime;
            
            try {
                Method m = VersionedContentCleanupTask.class.getDeclaredMethod("getUnclaimedContentLifetime"); //$NON-NLS-1$
                lifetime = ((Long)h.invoke(proxy, m, new Object[0])).longValue();
            } catch (Throwable e) {
                ContentHttpUtil.serializeError(request,
                        response,
                        getRequestRepositoryURL(),
                        e);
                // Errors are rethrown after being reported; all other failures end the request
                // once the error has been written.
                if (e instanceof Error) {
                    throw (Error)e;
                }
                return;
            }
            
            // now we have the lifetime, better set the HTTP response accordingly
            ByteBuffer responseBytes =
                com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8.toCharset().encode(Long.toString(lifetime));
            
            response.setStatus(200);
            response.setContentType(com.ibm.team.repository.common.transport.HttpUtil.MediaType.TEXT_PLAIN.toString());
            response.setCharacterEncoding(com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8.toString());

            // The Content-Length is the UTF-8 byte count of the decimal lifetime, which is the
            // same as its character count because it contains only ASCII digits.
            int len = responseBytes.limit();
            response.setContentLength(len);
            if (sendBody) {
                LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
                out[0] = o;
                byte[] buf;
                int off;
                // A heap buffer is written straight from its backing array at the array offset;
                // otherwise the bytes are copied out first.
                if (responseBytes.hasArray()) {
                    buf = responseBytes.array();
                    off = responseBytes.arrayOffset();
                } else {
                    buf = new byte[len];
                    off = 0;
                    responseBytes.get(buf);
                }
                o.write(buf, off, len);
            }
        } catch (TeamServiceRegistryException e) { 
            ContentHttpUtil.serializeError(request,
                    response,
                    getRequestRepositoryURL(),
                    e);
        }
    }
    
    private void performGetContent(final String uri, String[] segments, final HttpServletRequest request, final HttpServletResponse response, final boolean sendBody, final LengthCountingOutputStream[] out)
            throws IOException, TeamRepositoryException {
        // Expected segments: content/<type namespace>/<type name>/<item id>/<state id>/<content
        // hash>.
        if (segments.length != 6) throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
        
        String itemTypeNS = segments[1];
        String itemTypeName = segments[2];
        String itemId = segments[3];
        String stateId = segments[4];
        final ContentHash contentHash = ContentHash.valueOf(segments[5]);
        
        IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNS);
        if (type == null) throw new BadRequestException("Unknown type " + itemTypeNS + "#" + itemTypeName); //$NON-NLS-1$ //$NON-NLS-2$
        
        IItemHandle handle = type.createItemHandle(UUID.valueOf(itemId), UUID.valueOf(stateId));
        if (!(handle instanceof IVersionableHandle)) throw new BadRequestException("Unsupported type " + itemTypeNS + "#" + itemTypeName); //$NON-NLS-1$ //$NON-NLS-2$
        
        
        fetchContentWithProvider((IVersionableHandle)handle, contentHash, new IServerSideVersionedContentService.IVersionedContentOutputStreamProvider() {

            @Override
            public OutputStream getOutputStreamForContent(long contentLength)
                    throws TeamRepositoryException {
                try {
                    OutputStream body = null;
                    
                    if (sendBody) {
                        LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
                        // The counting stream is published through out[0] even when no body is
                        // returned in the end, so that the finally block of perform_GetOrHead
                        // counts the bytes written to it.
                        out[0] = o;
                        
                        body = o;
                    }
                    
                    // Cache headers must be checked BEFORE we start streaming the response.
                    int status = processGetRequestCacheHeaders(request);
                    // Returning null means no body is streamed; only the status is written.
                    if (status != 200) {
                        // GET processed; return without content.
                        response.setStatus(status);
                        return null;
                    }
                    
                    // We now break things up per-entity.
                    ArrayList<HttpUtil.ByteRange> ranges = HttpUtil.getByteRanges(request, contentLength);
                    
                    // The If-Range test is repeated here because processGetRequestCacheHeaders
                    // returns 200 both for a failed If-Range and for a normal request.
                    if (ranges.isEmpty() || !ifRangeMatches(request)) {
                        // Send the whole entity if there is no Range header, or if header doesn't match "If-Range" test.
                        writeGetResponseHeaders(request, response, contentLength);
                        
                        return body;
                    } 
                    
                    // We can assume now 'Range' header is present and tested-OK with 'If-Range' header (or no 'If-Range' header present)
                    // We can assume also that there is at least one element in the list -- that has been tested above.
    
                    int numSatisfiable = 0;
                    for (HttpUtil.ByteRange r: ranges) {
                        if (r.satisfiable) numSatisfiable++;
                    }
                    
                    if (numSatisfiable == 0) { // none satisfiable
                        // Send back "416" in this case.
                        writeGetResponseHeadersForNotSatisfiable(request, response, contentLength);
                        return null;
                    } 
                    
                    // A zero-length entity is answered with a 200 header and an empty body, so
                    // none of the range arithmetic below runs.
                    if (contentLength == 0) {
                        // Special case -- 0 length, avoid mistakes in the code that tries to check for ranges not satisfiable, etc.
                        writeGetResponseHeaders(request, response, contentLength);
                        
                        return null;
                    }
                    
                    if (numSatisfiable == 1) {

                        HttpUtil.ByteRange satisfiable = null;
                        for(HttpUtil.ByteRange r: ranges) {
                            if (r.satisfiable) {
                                satisfiable = r;
                                break;
                            }
                        }
                        
                        // A single range that spans bytes 0 to contentLength-1 is the whole
                        // entity, so it gets 200 instead of 206.
                        if (satisfiable.start == 0 && satisfiable.end == contentLength-1) {
                            // Special case: the range covers all the content, so issue HTTP status 200
                            writeGetResponseHeaders(request, response, contentLength);
                            return body;
                        } 
                        
                        // Otherwise, issue HTTP status 206 ("Partial" with only one range)
                        writeGetResponseHeadersForSingleRange(request, response, satisfiable.start, satisfiable.end, contentLength);
                        if (sendBody) {
                            // With no body, body is null, so the range stream is only built when
                            // sendBody is true.
                            return new RangeOutputStream(body, satisfiable.start, satisfiable.end - satisfiable.start + 1);
                        }
                        return null;
                    }
                    
                    // Now there are multiple ranges chosen: send them as a multipart/byteranges body.
     
                    // Generate random boundary string for this one time.
                    final String boundary = HttpUtil.generateBoundary();
                    writeGetResponseHeadersForMultipleRanges(request, response, boundary);
                    if (!sendBody) {
                        return null;
                    }
                    
                    // The loop below relies on numSatisfiable being at least 2, so it is certain
                    // to find a satisfiable range before the iterator is exhausted.
                    final Iterator<HttpUtil.ByteRange> it = ranges.iterator();
                    HttpUtil.ByteRange r = null;
                    do {
                        r = it.next();
                    } while (!r.satisfiable);
                    
                    final HttpUtil.ByteRange firstRange = r;
                    
                    // The iterator is shared with finishedWrite, which carries on from this first
                    // satisfiable range to the next ones.
                    return new RangeOutputStream(body, firstRange.start, firstRange.end - firstRange.start + 1) {
                        
                        private HttpUtil.ByteRange currentRange = firstRange;
                        
                        // Writes the part header before each range
                        protected void startingWrite() throws IOException {
                            StringBuilder toWrite = new StringBuilder();
                            toWrite.append("\r\n--").append(boundary).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                            toWrite.append("Content-Type").append(": application/octet-stream\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                            // Each part repeats the total entity length after the slash, as in
                            // "bytes 0-99/1000".
                            toWrite.append("Content-Range").append(": ").append("bytes").append(" ").append(Long.toString(currentRange.start)).append("-").append(Long.toString(currentRange.end)).append("/").append(Long.toString(contentLength)).append("\r\n\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                            // Part headers are encoded as ISO-8859-1, which gives one byte per
                            // character.
                            byte[] bytes = toWrite.toString().getBytes(com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.ISO8859.toCharset());
                            this.out.write(bytes);
                        }
    
                        // Moves on to the next satisfiable range, or writes the closing boundary
                        protected void finishedWrite() throws IOException {
                            HttpUtil.ByteRange r = null;
                            do {
                                if (!it.hasNext()) { // no more
                                    StringBuilder toWrite = new StringBuilder();
            
                                    // We have to close the output, which MUST have this special marker:
                                    toWrite.append("\r\n--").append(boundary).append("--\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                                    byte[] bytes = toWrite.toString().getBytes(com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.ISO8859.toCharset());
                                    this.out.write(bytes);
        
                                    return;
                                }
                                r = it.next();
                            } while (!r.satisfiable);
                            
                            // The first argument is the number of bytes to skip: with the previous
                            // range ending at 99 and the next starting at 200, 100 bytes are
                            // skipped. Ranges must therefore be in ascending order and must not
                            // overlap.
                            resetRange(r.start - currentRange.end - 1, r.end - r.start + 1);
                            currentRange = r;
                        }
                        
                    };
                  
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
                
            }
            
        });

    }
    
    /** 
     * Handle a GET or HEAD request for this filter
     */
    private void perform_GetOrHead(String uri, HttpServletRequest request, HttpServletResponse response, boolean sendBody)
            throws IOException {
        LengthCountingOutputStream[] out = new LengthCountingOutputStream[1];
        try {
            String[] segments = parseUri(uri);
            // Split on "/" never returns an empty array for a non-empty string, so this only
            // rejects a URI that is made up of slashes alone.
            if (segments.length == 0) throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            
            if (segments[0].equals("cleanupPeriod")) { //$NON-NLS-1$
                performGetCleanupPeriod(uri, segments, request, response, sendBody, out);
            } else if (segments[0].equals("content")) { //$NON-NLS-1$
                performGetContent(uri, segments, request, response, sendBody, out);
            } else {
                throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            }
            response.flushBuffer();
        } catch (IOException e) {
            ContentHttpUtil.serializeError(request,
                response,
                getRequestRepositoryURL(),
                e);
            return;
        } catch (VersionedContentNotFound e) {
            ContentHttpUtil.serializeError(request,
                response,
                getRequestRepositoryURL(),
                e,
                Integer.valueOf(404));
            return;
        } catch (VersionedContentDeleted e) {
            // Clients older than 4.0 get the deleted-content error wrapped in a plain
            // TeamRepositoryException, still with status 410.
            if (CompatibilityUtil.isPre40xClient()) {
                // for compatibility with 3.0.x clients, we have to wrap this
                TeamRepositoryException deleted = new TeamRepositoryException(Messages.getString("VersionedContentService.deletedContent3xClient"), e); //$NON-NLS-1$
                ContentHttpUtil.serializeError(request,
                    response,
                    getRequestRepositoryURL(),
                    deleted,
                    Integer.valueOf(410));
                return;
            } else {
                ContentHttpUtil.serializeError(request,
                    response,
                    getRequestRepositoryURL(),
                    e,
                    Integer.valueOf(410));
                return;
            }
        } catch (TeamRepositoryException e) {
            ContentHttpUtil.serializeError(request,
                response,
                getRequestRepositoryURL(),
                e);
            return;
        } catch (Error e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
            
            // Errors are reported to the client and then rethrown so they are not swallowed.
            throw e;
        } finally {
            ICounterService counterSvc = (ICounterService) getService(ICounterService.class);
            
            LengthCountingOutputStream o = out[0];
            String methodName = new StringBuilder(IVersionedContentService.class.getName()).append(".").append(request.getMethod()).append("()").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The counter is only updated when a counting stream was created, so HEAD requests and
            // requests that failed before streaming record no bytes.
            if (o != null) {
                IRangeCounter cnt = counterSvc.createRangeCounter("web service", methodName, "2. bytes sent to client"); //$NON-NLS-1$ //$NON-NLS-2$
                counterSvc.updateCounter(cnt, o.getContentSize());
            }
        }
        
    }
    

}
