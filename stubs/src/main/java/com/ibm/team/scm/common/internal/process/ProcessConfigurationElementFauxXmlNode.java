// Stand-in for the source-control API library: a process configuration element seen as an XML node:
// its attributes and its child elements by name.
package com.ibm.team.scm.common.internal.process;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProcessConfigurationElement;

public class ProcessConfigurationElementFauxXmlNode {

    private final IProcessConfigurationElement element;

    public ProcessConfigurationElementFauxXmlNode(IProcessConfigurationElement element) {
        this.element = element;
    }

    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    /** The child elements named {@code name}, in order. */
    public List<ProcessConfigurationElementFauxXmlNode> getChildren(String name) {
        List<ProcessConfigurationElementFauxXmlNode> result = new ArrayList<ProcessConfigurationElementFauxXmlNode>();
        IProcessConfigurationElement[] children = element.getChildren();
        if (children != null) {
            for (IProcessConfigurationElement child : children) {
                if (name.equals(child.getName())) {
                    result.add(new ProcessConfigurationElementFauxXmlNode(child));
                }
            }
        }
        return result;
    }
}
