// Stand-in for the source-control API library: data-transfer object CreateLinksResult.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface CreateLinksResult {
    List getLinksAdded();
    void setBacklinksAdded(boolean value);
}
