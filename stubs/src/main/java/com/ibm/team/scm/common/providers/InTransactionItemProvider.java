// Stand-in for the source-control API library: an item provider that runs inside a transaction and so
// also knows the items of one type that the transaction has changed.
package com.ibm.team.scm.common.providers;

import java.util.Collection;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;

public interface InTransactionItemProvider extends ItemProvider {

    Collection<IItemHandle> getModifiedItemsForType(IItemType type);
}
