// Stand-in for the host platform: a link of a feed entry.
package com.ibm.team.repository.service.feed;

public interface IFeedLink {
}
