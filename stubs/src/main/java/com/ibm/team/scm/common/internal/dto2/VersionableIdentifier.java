// Stand-in for the source-control API library: data-transfer object VersionableIdentifier.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.dto.IVersionableIdentifier;

public interface VersionableIdentifier extends IVersionableIdentifier {
    void setShortVersionId(String value);
    void setLongVersionId(String value);
}
