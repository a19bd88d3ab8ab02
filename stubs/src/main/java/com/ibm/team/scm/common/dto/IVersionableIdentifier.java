// Stand-in for the source-control API library: data-transfer object IVersionableIdentifier.
package com.ibm.team.scm.common.dto;

public interface IVersionableIdentifier {
    String getShortVersionId();
    String getLongVersionId();
}
