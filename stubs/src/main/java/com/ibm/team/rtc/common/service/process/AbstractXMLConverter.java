// Stand-in for the host's process support: base of the converters that describe an advisor's
// configuration as XML (a precondition root element and the elements under it).
package com.ibm.team.rtc.common.service.process;

import com.ibm.team.foundation.common.util.XMLMemento;

public abstract class AbstractXMLConverter {

    private static final String PRECONDITION = "precondition"; //$NON-NLS-1$

    /** One element of the configuration: its name, whether it stands once, attributes, children. */
    public static class XMLElementDetails {
        private final String name;
        private final boolean singleton;
        private final String[] attributes;
        private final XMLElementDetails[] children;

        public XMLElementDetails(String name, boolean singleton, String[] attributes) {
            this(name, singleton, attributes, new XMLElementDetails[0]);
        }

        public XMLElementDetails(String name, boolean singleton, String[] attributes, XMLElementDetails[] children) {
            this.name = name;
            this.singleton = singleton;
            this.attributes = attributes;
            this.children = children;
        }
    }

    protected XMLMemento createPreconditionRootXMLMemento() {
        return XMLMemento.createWriteRoot(PRECONDITION);
    }
}
