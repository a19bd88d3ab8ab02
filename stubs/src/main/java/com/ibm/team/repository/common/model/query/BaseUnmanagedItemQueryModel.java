// Stand-in for the host platform: query model of unmanaged items.
package com.ibm.team.repository.common.model.query;

public interface BaseUnmanagedItemQueryModel extends BaseItemQueryModel {
}
