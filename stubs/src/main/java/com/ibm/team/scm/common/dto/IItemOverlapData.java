// Stand-in for the source-control API library: data-transfer object IItemOverlapData.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;

public interface IItemOverlapData {
    IVersionableHandle getItem();
}
