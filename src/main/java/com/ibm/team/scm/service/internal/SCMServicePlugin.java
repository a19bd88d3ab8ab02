package com.ibm.team.scm.service.internal;

/**
 * Holds constants defined by the SCM service plugin
 */
public class SCMServicePlugin {

    /**
     * The plug-in ID.
     */
    public static final String PLUGIN_ID = "com.ibm.team.scm.service";

}
