// Stand-in for the source-control API library: the changes given to create a current patch.
package com.ibm.team.scm.common;

import java.util.List;

public interface ICurrentPatchInput {

    List<IVersionableChangeInput> getChanges();
}
