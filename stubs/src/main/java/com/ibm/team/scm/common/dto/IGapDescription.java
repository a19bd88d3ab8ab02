// Stand-in for the source-control API library: data-transfer object IGapDescription.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import java.util.List;

public interface IGapDescription {
    List<IVersionableHandle> getItemsForWhichThereAreGaps();
}
