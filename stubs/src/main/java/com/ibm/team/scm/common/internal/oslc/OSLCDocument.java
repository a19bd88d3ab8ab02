// Stand-in for the source-control API library: an XML document (an OSLC resource or rendering) read
// from text, whose elements are found by a path of their qualified names ("a:root/b:child").
package com.ibm.team.scm.common.internal.oslc;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OSLCDocument {

    /** The text is not a well-formed XML document. */
    public static class DocumentParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public DocumentParseException(Throwable cause) {
            super(cause);
        }
    }

    private final Document document;

    public OSLCDocument(String xml) throws DocumentParseException {
        try {
            // Qualified names are kept as written, so paths name elements by their prefixes.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new DocumentParseException(e);
        }
    }

    public Document getDocument() {
        return document;
    }

    /**
     * The elements at {@code path}: the first name is the document element, each further name a
     * child element of the ones before.
     */
    public NodeList getNodes(String path) {
        String[] names = path.split("/"); //$NON-NLS-1$
        List<Element> current = new ArrayList<Element>();
        Element root = document.getDocumentElement();
        if (root != null && root.getTagName().equals(names[0])) {
            current.add(root);
        }
        for (int i = 1; i < names.length; i++) {
            List<Element> next = new ArrayList<Element>();
            for (Element parent : current) {
                for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && ((Element) child).getTagName().equals(names[i])) {
                        next.add((Element) child);
                    }
                }
            }
            current = next;
        }
        final List<Element> found = current;
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < found.size() ? found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }
}
