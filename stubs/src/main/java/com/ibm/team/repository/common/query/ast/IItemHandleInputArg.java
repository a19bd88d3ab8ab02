// Stand-in for the host platform: query AST: an item handle input argument.
package com.ibm.team.repository.common.query.ast;

public interface IItemHandleInputArg extends IInputArg {
}
