// Stand-in for the source-control API library: data-transfer object AncestorReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IAncestorReport;
import java.util.List;

public interface AncestorReport extends IAncestorReport {
    List getPairs();
}
