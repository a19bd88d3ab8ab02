// Stand-in for the source-control API library: a list of version identifiers.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmVersionableIdentifierList {

    List<ScmVersionableIdentifier> getVersionableIdentifiers();
}
