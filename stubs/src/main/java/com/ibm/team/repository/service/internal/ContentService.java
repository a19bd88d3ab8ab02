// Stand-in for the host platform: the content service. It keeps each content's bytes and
// descriptor in memory, by content id.
package com.ibm.team.repository.service.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;

public class ContentService extends AbstractService implements IInternalContentService {

    /** One stored content. */
    private static final class Stored {
        final byte[] bytes;
        final String mediaType;
        final String encoding;
        final LineDelimiter lineDelimiter;
        final UUID predecessor;
        final HashCode hash;
        final Timestamp stored = new Timestamp(System.currentTimeMillis());

        Stored(byte[] bytes, String mediaType, String encoding, LineDelimiter lineDelimiter, UUID predecessor,
                HashCode hash) {
            this.bytes = bytes;
            this.mediaType = mediaType;
            this.encoding = encoding;
            this.lineDelimiter = lineDelimiter;
            this.predecessor = predecessor;
            this.hash = hash;
        }
    }

    private static final Map<UUID, Stored> CONTENTS = new ConcurrentHashMap<UUID, Stored>();

    /** Whether a content with the given id is stored. */
    public static boolean isStored(UUID contentId) {
        return CONTENTS.containsKey(contentId);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Stored stored(UUID contentId) throws ItemNotFoundException {
        Stored s = CONTENTS.get(contentId);
        if (s == null) {
            throw new ItemNotFoundException("No content " + contentId); //$NON-NLS-1$
        }
        return s;
    }

    /**
     * Stores the bytes read from {@code inputStream} under {@code contentId} and answers their
     * descriptor. The length must match the bytes read.
     */
    public Content doPut(String mimeType, String encoding, LineDelimiter lineDelimiter, UUID contentId,
            UUID parentContent, InputStream inputStream, long length, HashCode digest, boolean isUpdate)
            throws IOException, TeamRepositoryException {
        byte[] bytes = readAll(inputStream);
        if (length >= 0 && bytes.length != length) {
            throw new TeamRepositoryException("Content " + contentId + " has " + bytes.length //$NON-NLS-1$ //$NON-NLS-2$
                    + " bytes, not " + length); //$NON-NLS-1$
        }
        CONTENTS.put(contentId, new Stored(bytes, mimeType, encoding, lineDelimiter, parentContent, digest));
        Content content = RepositoryFactory.eINSTANCE.createContent();
        content.setContentId(contentId);
        content.setContentType(mimeType);
        content.setCharacterEncoding(encoding);
        content.setRawLength(bytes.length);
        return content;
    }

    public TeamContent get(String uri) throws IOException, TeamRepositoryException {
        UUID contentId = UUID.valueOf(uri.substring(uri.lastIndexOf('/') + 1));
        Stored s = stored(contentId);
        TeamContent result = new TeamContent(uri);
        result.setContentId(contentId);
        result.setMediaType(s.mediaType);
        result.setCharacterEncoding(s.encoding);
        result.setLineDelimiter(s.lineDelimiter);
        result.setPredecessorContentId(s.predecessor);
        result.setContentHashCode(s.hash);
        result.setSize(s.bytes.length);
        result.setLastModified(s.stored);
        result.setInputStream(new ByteArrayInputStream(s.bytes));
        return result;
    }

    public void put(TeamContent content) throws IOException, TeamRepositoryException {
        doPut(content.getMediaType(), content.getCharacterEncoding(), content.getLineDelimiter(),
                content.getContentId(), content.getPredecessorContentId(), content.getInputStream(), -1,
                content.getContentHashCode(), false);
    }

    public void getWithReceiver(String contentId, IDirectWritingContentService.ITeamContentReceiver receiver)
            throws IOException, TeamRepositoryException {
        receiver.receiveContent(get(contentId));
    }

    /** The same as {@link #getWithReceiver}: this host keeps no separate application-managed contents. */
    public void getWithReceiverApplicationManaged(String contentId,
            IDirectWritingContentService.ITeamContentReceiver receiver) throws IOException, TeamRepositoryException {
        getWithReceiver(contentId, receiver);
    }

    public void retrieveContent(IContent content, OutputStream out) throws IOException, TeamRepositoryException {
        out.write(stored(content.getContentId()).bytes);
    }
}
