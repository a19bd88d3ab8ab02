// Stand-in for the source-control API library: data-transfer object IChangeSetLinkSummary.
package com.ibm.team.scm.common.dto;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import java.util.List;

public interface IChangeSetLinkSummary {
    IChangeSetHandle getChangeSet();
    List<ILinkHandle> getLinks();
    String getSummary();
}
