// Stand-in for the host's foundation library: an XML element to write values into, held in a
// JDK DOM document.
package com.ibm.team.foundation.common.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XMLMemento {

    private final Element element;

    private XMLMemento(Element element) {
        this.element = element;
    }

    /** Creates a new document whose root element has the given name. */
    public static XMLMemento createWriteRoot(String type) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element root = document.createElement(type);
        document.appendChild(root);
        return new XMLMemento(root);
    }

    /** Sets the value as an attribute of this element. */
    public void putString(String key, String value) {
        element.setAttribute(key, value);
    }
}
