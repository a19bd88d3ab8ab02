// Stand-in for the source-control API library: the item type names that the REST API reports in
// its context objects.
package com.ibm.team.scm.common.internal.rest;

public interface IScmRestItemTypeConstants {

    String TYPE_WORKSPACE = "workspace";

    String TYPE_BASELINE = "baseline";

    String TYPE_BASELINE_SET = "baselineSet";
}
