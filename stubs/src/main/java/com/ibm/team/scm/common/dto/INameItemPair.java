// Stand-in for the source-control API library: data-transfer object INameItemPair.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;

public interface INameItemPair {
    IVersionableHandle getItem();
    String getName();
}
