// Stand-in for the source-control API library: the plain implementation of CreateLinksResult;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import java.util.ArrayList;
import java.util.List;

public class CreateLinksResultImpl implements CreateLinksResult {
    private final List linksAdded = new ArrayList();
    private boolean backlinksAdded;

    @Override
    public List getLinksAdded() {
        return linksAdded;
    }

    @Override
    public void setBacklinksAdded(boolean value) {
        this.backlinksAdded = value;
    }
}
