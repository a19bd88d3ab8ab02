// Stand-in for the host platform: query AST: a numeric (integer, long, decimal) input argument.
package com.ibm.team.repository.common.query.ast;

public interface INumericInputArg extends IInputArg {
}
