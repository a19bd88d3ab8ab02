// Stand-in for the host platform: query model of simple items.
package com.ibm.team.repository.common.model.query;

public interface BaseSimpleItemQueryModel extends BaseAuditableQueryModel {
}
