// Stand-in for the host platform: query model of auditable items.
package com.ibm.team.repository.common.model.query;

public interface BaseAuditableQueryModel extends BaseManagedItemQueryModel {
}
