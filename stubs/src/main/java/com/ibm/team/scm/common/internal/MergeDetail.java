// Stand-in for the source-control API library: the model side of one detail of how a conflict was merged.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.Helper;

public interface MergeDetail extends Helper {

    String getDetail();

    void setDetail(String value);
}
