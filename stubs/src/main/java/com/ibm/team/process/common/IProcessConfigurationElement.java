// Stand-in for the host platform: one element of process configuration: a name, attributes and
// child elements.
package com.ibm.team.process.common;

public interface IProcessConfigurationElement {

    String getName();

    /** The value of the attribute, or null when the element has none of that name. */
    String getAttribute(String name);

    IProcessConfigurationElement[] getChildren();
}
