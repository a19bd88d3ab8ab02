// Stand-in for the host platform: process configuration as plain data: an element holds the name,
// attributes and children it is given.
package com.ibm.team.process.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessConfigurationElement implements IProcessConfigurationElement {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<IProcessConfigurationElement> children = new ArrayList<IProcessConfigurationElement>();

    public ProcessConfigurationElement(String name) {
        this.name = name;
    }

    public ProcessConfigurationElement setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
        return this;
    }

    public ProcessConfigurationElement addChild(IProcessConfigurationElement child) {
        children.add(child);
        return this;
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public IProcessConfigurationElement[] getChildren() {
        return children.toArray(new IProcessConfigurationElement[children.size()]);
    }
}
