// Stand-in for the host platform: query AST: a query model, the root of a queried type or a path to a referenced object.
package com.ibm.team.repository.common.query.ast;

public interface IQueryModel {
}
