// Stand-in for the host platform: one page of the handles an item query answers.
package com.ibm.team.repository.common.query;

import java.util.List;

public interface IItemQueryPage extends IQueryPage {

    /** The handles on this page (a list of IItemHandle). */
    @SuppressWarnings("rawtypes")
    List getItemHandles();
}
