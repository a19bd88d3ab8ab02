// Stand-in for the source-control API library: the model side of the content of a file state (hash and size).
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;

public interface VersionedContent extends Helper, IVersionedContent {

    ContentHash getHash();

    void setHash(ContentHash value);

    long getSize();

    void setSize(long value);

    ContentHash getPredecessorHintHash();

    void setPredecessorHintHash(ContentHash value);

    IVersionableHandle getOriginalContainingState();

    void setOriginalContainingState(IVersionableHandle value);

    boolean isSetOriginalContainingState();

    void unsetOriginalContainingState();
}
