// Stand-in for the host's foundation library: builds XML text piece by piece, escaping plain
// text and taking markup as it is.
package com.ibm.team.foundation.common.internal.util;

import com.ibm.team.foundation.common.text.XMLString;

public class XMLBuilder {

    private final StringBuilder buffer = new StringBuilder();

    /** Appends plain text, escaped. */
    public XMLBuilder plain(String plain) {
        return append(XMLString.createFromPlainText(plain));
    }

    /** Appends markup as it is. */
    public XMLBuilder xml(String xml) {
        buffer.append(xml);
        return this;
    }

    public XMLBuilder append(XMLString xml) {
        buffer.append(xml.getXMLText());
        return this;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
