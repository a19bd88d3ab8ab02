// Stand-in for the host platform: adds a component's details to the feed entry of a change event.
package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.IChangeEvent;

public interface IChangeEventRenderer {

    IFeedEntry renderFeedEntry(IFeedFactory feedFactory, IFeedEntry initialEntry, IChangeEvent event);
}
