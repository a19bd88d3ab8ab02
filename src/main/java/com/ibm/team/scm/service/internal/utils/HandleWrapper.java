/*
 * Wraps an item handle so it can act as a map or set key. Two wrappers are equal when both handles
 * are versionable or auditable and share a state id, and otherwise when they share an item id.
 * Handles that have full state are replaced by a handle made with ItemUtil.newItemHandle.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class HandleWrapper {
	public IItemHandle handle;

	/**
	 * @param handle
	 *            - the handle to wrap
	 */
	public HandleWrapper(IItemHandle handle) {
		if (handle.hasFullState()) {
			this.handle = ItemUtil.newItemHandle((ItemHandle) handle, true);
		} else {
			this.handle = handle;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (handle == null)
			return false;
		if (obj instanceof HandleWrapper)
			return sameHandle(((HandleWrapper) obj).handle);
		else
			return false;
	}

	private boolean sameHandle(IItemHandle otherHandle) {

		if (handle == otherHandle)
			return true;
		if (handle == null || otherHandle == null)
			return false;

		// State ids are compared only when both sides are versionable or auditable; a mixed pair
		// falls back to comparing item ids.
		if (handle instanceof IVersionableHandle
				|| handle instanceof IAuditableHandle) {
			if (otherHandle instanceof IVersionableHandle
					|| otherHandle instanceof IAuditableHandle) {
				return handle.sameStateId(otherHandle);
			}
		}
		return handle.sameItemId(otherHandle);
		
	}
	
	

	@Override
	public int hashCode() {
		// A null handle or null item id hashes to 0; otherwise the item id's hash is used in both
		// comparison modes.
		if (handle == null || handle.getItemId() == null)
			return 0;
		else
			return handle.getItemId().hashCode();
	}
}
