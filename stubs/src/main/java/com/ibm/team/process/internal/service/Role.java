// Stand-in for the host platform: a role of a process as plain data: its id and label.
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IRole2;

public class Role implements IRole2 {

    private final String id;
    private final String label;

    public Role(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getRoleLabel() {
        return label;
    }
}
