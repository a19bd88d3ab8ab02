// Stand-in for the source-control API library: data-transfer object LiveEraWrapper.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ComponentEntry;

public interface LiveEraWrapper {
    ComponentEntry getEntry();
    void setEntry(ComponentEntry value);
    ChangeHistory getEra();
    void setEra(ChangeHistory value);
    void unsetEntry();
    void unsetEra();
}
