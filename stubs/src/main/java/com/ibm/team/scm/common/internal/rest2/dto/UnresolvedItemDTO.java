// Stand-in for the source-control API library: an item that could not be read, by id and type.
package com.ibm.team.scm.common.internal.rest2.dto;

public interface UnresolvedItemDTO {

    String getItemId();

    void setItemId(String itemId);

    String getItemType();

    void setItemType(String itemType);

    String getItemNamespace();

    void setItemNamespace(String itemNamespace);
}
