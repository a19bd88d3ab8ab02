// Stand-in for the source-control API library: a reference to an item by id, type name and type
// namespace.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmHandle {

    String getItemId();

    void setItemId(String itemId);

    String getItemType();

    void setItemType(String itemType);

    String getItemNamespace();

    void setItemNamespace(String itemNamespace);
}
