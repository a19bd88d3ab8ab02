// Stand-in for the host platform: query model of managed items.
package com.ibm.team.repository.common.model.query;

public interface BaseManagedItemQueryModel extends BaseItemQueryModel {
}
