// Stand-in for the source-control API library: data-transfer object IGapFillingChangeSetsReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface IGapFillingChangeSetsReport {
    IComponentHandle getComponent();
    List<IChangeSetHandle> getChangeSets();
}
