// Stand-in for the host platform: the model side of a simple item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.ISimpleItem;

public interface SimpleItem extends Auditable, SimpleItemHandle, ISimpleItem {
}
