// Stand-in for the host platform: creates the parts of feed entries.
package com.ibm.team.repository.service.feed;

public interface IFeedFactory {

    IFeedLink createLink(String uri);

    IFeedText createText(String text, IFeedText.Type type);
}
