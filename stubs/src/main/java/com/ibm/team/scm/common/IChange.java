// Stand-in for the source-control API library: one change of a change set: the kind (bits) and the states before and after.
package com.ibm.team.scm.common;

import java.util.List;

public interface IChange {

    int NONE = 0;

    int ADD = 1;

    int MODIFY = 2;

    int RENAME = 4;

    int REPARENT = 8;

    int DELETE = 16;

    IVersionableHandle item();

    int kind();

    IVersionableHandle beforeState();

    IVersionableHandle afterState();

    List<IVersionableHandle> mergeStates();
}
