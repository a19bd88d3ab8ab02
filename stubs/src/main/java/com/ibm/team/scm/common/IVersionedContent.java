// Stand-in for the source-control API library: the content of a file state (hash and size).
package com.ibm.team.scm.common;

public interface IVersionedContent {

    ContentHash getHash();

    long getSize();
}
