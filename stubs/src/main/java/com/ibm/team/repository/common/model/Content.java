// Stand-in for the host platform: the model side of a content descriptor.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

public interface Content extends Helper, IContent {

    void setContentId(UUID contentId);

    void setContentType(String contentType);

    void setCharacterEncoding(String characterEncoding);

    void setRawLength(long rawLength);

    LineDelimiter getLineDelimiter();

    void setLineDelimiter(LineDelimiter lineDelimiter);

    HashCode getRawHashCode();

    void setRawHashCode(HashCode hash);

    UUID getDeltaPredecessor();

    void setDeltaPredecessor(UUID deltaPredecessor);
}
