/*
 * Holds string constants used as message identifiers, where each value matches its field name
 * except as noted below.
 */
package com.ibm.team.scm.service;

public class SCMMessageIds {
    public static final String CRRTC5000 = "CRRTC5000";

    public static final String CRRTC5001 = "CRRTC5001";

    public static final String CRRTC5002 = "CRRTC5002";

    public static final String CRRTC5003 = "CRRTC5003";

    public static final String CRRTC5004 = "CRRTC5004";
    
    public static final String CRRTC5005 = "CRRTC5005";
    
    public static final String CRRTC5006 = "CRRTC5006";

    public static final String CRRTC5007 = "CRRTC5007";

    public static final String CRRTC5008 = "CRRTC5008";

    public static final String CRRTC5009 = "CRRTC5009";

    public static final String CRRTC5010 = "CRRTC5010";

    public static final String CRRTC5011 = "CRRTC5011";

    /**
     * This value and the next carry a trailing E, so their strings differ from their field names.
     */
    public static final String CRRTC5012 = "CRRTC5012E";

    public static final String CRRTC5013 = "CRRTC5013E";

    /**
     * The private constructor keeps the class from being instantiated, since only its static
     * constants are meant for use.
     */
    private SCMMessageIds() {}
}
