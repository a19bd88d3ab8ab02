// Stand-in for the host platform: the result of an advised operation: items for the client.
package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.IItem;

public interface IItemsResponse {

    IItem[] getClientItems();

    void setClientItems(IItem[] clientItems);
}
