// Stand-in for the source-control API library: the read scope part of the query models of items that
// carry one (workspaces, component owners): custom context, read permission mode and owner.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

public interface BaseReadScopeQueryModel extends IQueryModel {

    IUUIDField customContext();

    INumericField readPermissionMode();

    BaseItemHandleQueryModel.ItemHandleQueryModel owner();
}
