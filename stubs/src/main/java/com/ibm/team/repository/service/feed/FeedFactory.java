// Stand-in for the host platform: builds the entries of a feed as plain values (a link's URI, a
// text with its kind, an entry's namespaces, elements and link), which the host writes out.
package com.ibm.team.repository.service.feed;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeedFactory implements IFeedFactory {

    public static class Link implements IFeedLink {
        public final String uri;

        Link(String uri) {
            this.uri = uri;
        }
    }

    public static class Text implements IFeedText {
        public final String text;
        public final IFeedText.Type type;

        Text(String text, IFeedText.Type type) {
            this.text = text;
            this.type = type;
        }
    }

    public static class Entry implements IFeedEntry {
        public final String title;
        public final Map<String, String> namespaces = new LinkedHashMap<String, String>();
        public final Map<String, IFeedText> elements = new LinkedHashMap<String, IFeedText>();
        public IFeedLink link;

        public Entry(String title) {
            this.title = title;
        }

        public void addNamespace(String prefix, String uri) {
            namespaces.put(prefix, uri);
        }

        public void addTextElement(String name, IFeedText text) {
            elements.put(name, text);
        }

        public void setLink(IFeedLink link) {
            this.link = link;
        }
    }

    public IFeedLink createLink(String uri) {
        return new Link(uri);
    }

    public IFeedText createText(String text, IFeedText.Type type) {
        return new Text(text, type);
    }
}
