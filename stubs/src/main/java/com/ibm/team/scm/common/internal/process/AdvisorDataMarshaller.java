// Stand-in for the source-control API library: puts the data of an advisor problem (its detail
// markup and a plain text) into an XML document, as the problem's data.
package com.ibm.team.scm.common.internal.process;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class AdvisorDataMarshaller {

    private AdvisorDataMarshaller() {
    }

    /** The data of a problem: its detail markup (a serialized detail document) and plain text. */
    public static class AdvisorData {
        private final String aml;
        private final String plainText;

        public AdvisorData(String aml, String plainText) {
            this.aml = aml;
            this.plainText = plainText;
        }

        public String getAml() {
            return aml;
        }

        public String getPlainText() {
            return plainText;
        }
    }

    /** The data could not be written. */
    public static class MarshallerException extends Exception {
        private static final long serialVersionUID = 1L;

        public MarshallerException(String message) {
            super(message);
        }
    }

    /**
     * Appends an "advisorData" element with the data to {@code parent} (the document element when
     * null); {@code id} (optional) names the data.
     */
    public static void marshallInto(AdvisorData data, Document doc, Element parent, String id) throws MarshallerException {
        if (data == null || (data.getAml() == null && data.getPlainText() == null)) {
            throw new MarshallerException("No advisor data to write"); //$NON-NLS-1$
        }
        Element element = doc.createElement("advisorData"); //$NON-NLS-1$
        if (id != null) {
            element.setAttribute("id", id); //$NON-NLS-1$
        }
        if (data.getAml() != null) {
            Element aml = doc.createElement("aml"); //$NON-NLS-1$
            aml.appendChild(doc.createCDATASection(data.getAml()));
            element.appendChild(aml);
        }
        if (data.getPlainText() != null) {
            Element text = doc.createElement("text"); //$NON-NLS-1$
            text.setTextContent(data.getPlainText());
            element.appendChild(text);
        }
        (parent != null ? parent : doc.getDocumentElement()).appendChild(element);
    }
}
