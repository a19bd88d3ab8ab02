// Stand-in for the host platform: query AST: an item type input argument.
package com.ibm.team.repository.common.query.ast;

public interface IItemTypeInputArg extends IInputArg {
}
