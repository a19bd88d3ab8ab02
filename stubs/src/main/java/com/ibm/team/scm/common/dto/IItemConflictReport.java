// Stand-in for the source-control API library: data-transfer object IItemConflictReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IItemConflictReport {
    IComponentHandle getComponent();
    IVersionableHandle item();
    IVersionableHandle getCommonAncestorState();
    IVersionableHandle getSelectedContributorState();
    IVersionableHandle getOriginalSelectedContributorState();
    IVersionableHandle getProposedContributorState();
}
