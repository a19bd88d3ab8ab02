// Stand-in for the file-system plug-in: the content provider that it contributes to the extension
// point contentProvider of the source-control plug-in. It makes file items whose content it stores
// through the source-control plug-in's versioned content service, noting the content's encoding,
// its line delimiter and their number, and hands back the content of a file.
package com.ibm.team.filesystem.service.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.filesystem.common.internal.impl.FileContentImpl;
import com.ibm.team.filesystem.common.internal.impl.FileItemImpl;
import com.ibm.team.filesystem.common.util.LineDelimiterCountingReader;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.content.IContentProvider;

public class FileContentProvider extends AbstractService implements IContentProvider {

    /** The content property that holds the number of line delimiters of the text. */
    private static final String NUM_LINE_DELIMITERS = "numLineDelim"; //$NON-NLS-1$

    public IVersionedContent getContent(IVersionable versionable) throws TeamRepositoryException {
        return ((FileItemImpl) versionable).getContent();
    }

    /** A new file of the name under the folder, with the content given in the encoding. */
    public IVersionable createFile(String name, IFolderHandle parentHandle, String encoding, String contentType, byte[] content)
            throws TeamRepositoryException {
        FileItemImpl file = (FileItemImpl) FilesystemPackage.eINSTANCE.getFileItemType().createItem();
        file.setName(name);
        file.setParent(parentHandle);
        file.setContentType(contentType);
        file.setContent(store(encoding, content));
        return file;
    }

    /** A working copy of the file with the content given in the encoding. */
    public IVersionable updateContent(IVersionable versionable, String encoding, byte[] content) throws TeamRepositoryException {
        FileItemImpl file = (FileItemImpl) ((IItem) versionable).getWorkingCopy();
        file.setContent(store(encoding, content));
        return file;
    }

    public IVersionableHandle createHandle(UUID itemId, UUID stateId) {
        return (IVersionableHandle) FilesystemPackage.eINSTANCE.getFileItemType().createItemHandle(itemId, stateId);
    }

    /** Stores the bytes as content and describes them: hash, size, encoding, line delimiter and their number. */
    private FileContentImpl store(String encoding, byte[] content) throws TeamRepositoryException {
        DigestComputingInputStream digesting = ContentHash.getDigestComputingStream(new ByteArrayInputStream(content));
        LineDelimiterCountingReader text;
        try {
            text = new LineDelimiterCountingReader(digesting, encoding);
            char[] buf = new char[8192];
            while (text.read(buf, 0, buf.length) != -1) {
                // only counted
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        ContentHash hash = ContentHash.valueOf(digesting.getFinalDigest());
        getService(IServerSideVersionedContentService.class).storeContentNoProperties(hash, content.length, null,
                new ByteArrayInputStream(content));
        FileContentImpl result = new FileContentImpl();
        result.setHash(hash);
        result.setSize(content.length);
        result.setCharacterEncoding(encoding);
        result.setLineDelimiterSetting(text.getFirstLineDelimiter().getValue());
        result.getProperties().put(NUM_LINE_DELIMITERS, Long.toString(text.getLineDelimiterCount()));
        return result;
    }
}
