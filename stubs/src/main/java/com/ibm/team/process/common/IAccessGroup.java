// Stand-in for the host platform: an access group, a named group of contributors that read
// permissions can name by its group context id.
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public interface IAccessGroup extends IAuditable, IAccessGroupHandle {

    IItemType ITEM_TYPE = ProcessPackage.eINSTANCE.getAccessGroupType();

    String getName();

    String getDescription();

    UUID getGroupContextId();
}
