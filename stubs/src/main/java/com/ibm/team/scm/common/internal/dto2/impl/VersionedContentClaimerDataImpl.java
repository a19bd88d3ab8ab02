// Stand-in for the source-control API library: the plain implementation of
// VersionedContentClaimerData; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimerData;

public class VersionedContentClaimerDataImpl implements VersionedContentClaimerData {
}
