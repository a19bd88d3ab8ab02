// Stand-in for the host platform: an entry of a feed being built.
package com.ibm.team.repository.service.feed;

public interface IFeedEntry {

    void addNamespace(String prefix, String uri);

    void addTextElement(String name, IFeedText text);

    void setLink(IFeedLink link);
}
