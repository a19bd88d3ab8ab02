// Stand-in for the host platform: the model side of a stored item.
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;

public interface Item extends ItemHandle, IItem {

    void setModified(Date modified);

    void setModifiedBy(IContributorHandle modifiedBy);

    void setWorkingCopy(boolean workingCopy);

    void setComplete(boolean complete);

    /** Makes this a new item: a new item id, no state id yet, a working copy. */
    void initNew();

    /** True for a new item that was never saved (it has no state id yet). */
    boolean isInitialState();

    /**
     * The modified time to keep when this working copy is saved (instead of the time of the
     * save), as migrations ask for; null (the default) for the time of the save.
     */
    void setRequestedModified(Timestamp modified);

    Timestamp getRequestedModified();

    Map<String, String> getMediumStringExtensions();

    Map<String, Integer> getIntExtensions();

    Map<String, Boolean> getBooleanExtensions();

    Map<String, Timestamp> getTimestampExtensions();

    Object getPropertyValue(String propertyName);
}
