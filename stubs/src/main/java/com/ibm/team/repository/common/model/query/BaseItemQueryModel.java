// Stand-in for the host platform: query model of items: modification data, read context and string extensions.
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

public interface BaseItemQueryModel extends BaseItemHandleQueryModel {

    IDateTimeField modified();

    BaseContributorQueryModel.ContributorQueryModel modifiedBy();

    IUUIDField contextId();

    BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel mediumStringExtensions();
}
