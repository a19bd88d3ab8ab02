/*
 * Loads localized message strings for subcomponent operations. The static block fills each public
 * static String field from the messages bundle when the class is first loaded.
 */
package com.ibm.team.scm.service.internal.subcomponents;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.team.scm.service.internal.subcomponents.messages";//$NON-NLS-1$
    public static String SubcomponentUtils_DefaultMergeComment;
    public static String SubcomponentUtils_SubcomponentChangeComment;  
    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
    private Messages() {
    }
}
