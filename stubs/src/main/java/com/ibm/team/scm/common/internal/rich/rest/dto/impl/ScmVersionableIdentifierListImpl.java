// Stand-in for the source-control API library: the plain implementation of
// ScmVersionableIdentifierList, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifierList;
import java.util.ArrayList;
import java.util.List;

public class ScmVersionableIdentifierListImpl implements ScmVersionableIdentifierList {

    private final List<ScmVersionableIdentifier> versionableIdentifiers = new ArrayList<ScmVersionableIdentifier>();

    public List<ScmVersionableIdentifier> getVersionableIdentifiers() {
        return versionableIdentifiers;
    }
}
