// Stand-in for the source-control API library: builds and writes the XML documents of the detail
// descriptions (markup) that advisors and exceptions attach to their problems.
package com.ibm.team.scm.common.internal.process;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class UnifiedProcessDescriptionUtil {

    /** The name of the document element of a detail document. */
    static final String DETAILS = "details"; //$NON-NLS-1$

    private UnifiedProcessDescriptionUtil() {
    }

    /** A new detail document with its (empty) document element. */
    public static Document createXmlDoc() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(DETAILS));
            return doc;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The document as XML text. */
    public static String serializeDoc(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends {@code message} to {@code parent}, with each place {n} filled by binding n: a node of
     * the document is put there itself, anything else as its text. Quotes ('') stand for '.
     */
    public static void xmlBind(Document doc, Element parent, String message, Object[] bindings) {
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            if (c == '\'' && i + 1 < message.length() && message.charAt(i + 1) == '\'') {
                text.append('\'');
                i += 2;
                continue;
            }
            int close = c == '{' ? message.indexOf('}', i) : -1;
            if (close > i + 1 && isNumber(message.substring(i + 1, close))) {
                int index = Integer.parseInt(message.substring(i + 1, close));
                if (bindings != null && index < bindings.length) {
                    flush(doc, parent, text);
                    Object binding = bindings[index];
                    if (binding instanceof Node) {
                        parent.appendChild((Node) binding);
                    } else {
                        parent.appendChild(doc.createTextNode(String.valueOf(binding)));
                    }
                } else {
                    text.append(message, i, close + 1);
                }
                i = close + 1;
                continue;
            }
            text.append(c);
            i++;
        }
        flush(doc, parent, text);
    }

    private static boolean isNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static void flush(Document doc, Element parent, StringBuilder text) {
        if (text.length() > 0) {
            parent.appendChild(doc.createTextNode(text.toString()));
            text.setLength(0);
        }
    }
}
