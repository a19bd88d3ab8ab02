// Stand-in for the source-control API library: the plain implementation of
// VersionedContentClaimedInMultipleItemsData; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimedInMultipleItemsData;

public class VersionedContentClaimedInMultipleItemsDataImpl implements VersionedContentClaimedInMultipleItemsData {
}
