// Stand-in for the source-control API library: version identifiers of versionable states. The
// short id is the version number given in a repository; the long id adds the id of that
// repository: "<short id>:<repository id>".
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.dto2.impl.VersionableIdentifierImpl;

public final class VersionableIdentifierUtil {

    private static final char SEPARATOR = ':';

    private VersionableIdentifierUtil() {
    }

    public static VersionableIdentifier createVersionIdentifier(String shortVersionId, UUID repositoryId) {
        VersionableIdentifier identifier = new VersionableIdentifierImpl();
        identifier.setShortVersionId(shortVersionId);
        identifier.setLongVersionId(shortVersionId + SEPARATOR + repositoryId.getUuidValue());
        return identifier;
    }

    /** The identifier whose long id is {@code longVersionId}. */
    public static VersionableIdentifier toVersionIdentifier(String longVersionId) {
        int cut = longVersionId.lastIndexOf(SEPARATOR);
        if (cut < 0) {
            throw new IllegalArgumentException("Not a long version id: " + longVersionId); //$NON-NLS-1$
        }
        return createVersionIdentifier(longVersionId.substring(0, cut), UUID.valueOf(longVersionId.substring(cut + 1)));
    }

    /** The id of the repository that gave the identifier's version number. */
    public static UUID getRepositoryId(IVersionableIdentifier identifier) {
        String longVersionId = identifier.getLongVersionId();
        int cut = longVersionId.lastIndexOf(SEPARATOR);
        if (cut < 0) {
            throw new IllegalArgumentException("Not a long version id: " + longVersionId); //$NON-NLS-1$
        }
        return UUID.valueOf(longVersionId.substring(cut + 1));
    }
}
