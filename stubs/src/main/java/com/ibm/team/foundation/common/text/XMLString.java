// Stand-in for the host's foundation library: a piece of text held as XML text, made from plain
// text (escaped) or from XML text, and handed back in either form.
package com.ibm.team.foundation.common.text;

public final class XMLString {

    private final String xmlText;

    private XMLString(String xmlText) {
        this.xmlText = xmlText;
    }

    /** Escapes the plain text; null stands for no text. */
    public static XMLString createFromPlainText(String plainText) {
        return new XMLString(escape(plainText == null ? "" : plainText)); //$NON-NLS-1$
    }

    /** Takes text that is already XML; null stands for no text. */
    public static XMLString createFromXMLText(String xmlText) {
        return new XMLString(xmlText == null ? "" : xmlText); //$NON-NLS-1$
    }

    public String getXMLText() {
        return xmlText;
    }

    /** The character content: markup tags dropped, character and entity references resolved. */
    public String getPlainText() {
        return unescape(xmlText.replaceAll("<[^>]*>", "")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                b.append("&amp;"); //$NON-NLS-1$
                break;
            case '<':
                b.append("&lt;"); //$NON-NLS-1$
                break;
            case '>':
                b.append("&gt;"); //$NON-NLS-1$
                break;
            case '"':
                b.append("&quot;"); //$NON-NLS-1$
                break;
            case '\'':
                b.append("&#39;"); //$NON-NLS-1$
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            String ref = end > i ? s.substring(i + 1, end) : null;
            String resolved = ref == null ? null : resolve(ref);
            if (resolved == null) {
                b.append(c);
                i++;
            } else {
                b.append(resolved);
                i = end + 1;
            }
        }
        return b.toString();
    }

    /** The text of one reference (without '&' and ';'), or null when it is none known. */
    private static String resolve(String ref) {
        switch (ref) {
        case "amp": //$NON-NLS-1$
            return "&"; //$NON-NLS-1$
        case "lt": //$NON-NLS-1$
            return "<"; //$NON-NLS-1$
        case "gt": //$NON-NLS-1$
            return ">"; //$NON-NLS-1$
        case "quot": //$NON-NLS-1$
            return "\""; //$NON-NLS-1$
        case "apos": //$NON-NLS-1$
            return "'"; //$NON-NLS-1$
        default:
            break;
        }
        try {
            if (ref.startsWith("#x") || ref.startsWith("#X")) { //$NON-NLS-1$ //$NON-NLS-2$
                return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
            }
            if (ref.startsWith("#")) { //$NON-NLS-1$
                return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}
