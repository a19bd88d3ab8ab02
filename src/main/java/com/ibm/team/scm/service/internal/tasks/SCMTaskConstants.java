/*
 * Task identifiers built by appending suffixes to the SCM component id. The two post-transaction
 * caching tasks return these from getTaskId.
 */
package com.ibm.team.scm.service.internal.tasks;

public class SCMTaskConstants {
    public static final String COMPONENT_ID = "com.ibm.team.scm"; //$NON-NLS-1$
    public static final String CACHE_EXISTING = COMPONENT_ID + ".cache.config.frozen.era"; //$NON-NLS-1$ 
    public static final String BUILD_AND_CACHE = COMPONENT_ID + ".build.cache.config.frozen.era"; //$NON-NLS-1$ 
}
