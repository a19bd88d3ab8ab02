// Stand-in for the host platform: query AST: a boolean input argument.
package com.ibm.team.repository.common.query.ast;

public interface IBooleanInputArg extends IInputArg {
}
