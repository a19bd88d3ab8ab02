/*
 * Both constants are looked up through Messages.getString once, when the class is initialized,
 * rather than on each use.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.scm.service.internal.Messages;

public class ScmProcessConstants {
    public static final String COMPONENT_OWNER = Messages.getString("ScmProcessConstants.0");
    public static final String COMPONENT_VISIBILITY = Messages.getString("ScmProcessConstants.1");
}
