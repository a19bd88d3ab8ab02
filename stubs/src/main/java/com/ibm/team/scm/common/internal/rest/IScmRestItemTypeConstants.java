// Stand-in for the source-control API library: the item type names that the REST API reports in
// its context objects.
package com.ibm.team.scm.common.internal.rest;

public interface IScmRestItemTypeConstants {

    String TYPE_WORKSPACE = "workspace"; //$NON-NLS-1$

    String TYPE_BASELINE = "baseline"; //$NON-NLS-1$

    String TYPE_BASELINE_SET = "baselineSet"; //$NON-NLS-1$
}
