// Stand-in for the host platform: an index as read from the database: its name and columns.
package com.ibm.team.repository.service.internal.schemagen;

import java.util.List;

public class IndexDescriptor {

    private final String name;
    private final List<String> columns;

    public IndexDescriptor(String name, List<String> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }
}
