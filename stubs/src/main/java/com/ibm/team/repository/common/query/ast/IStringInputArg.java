// Stand-in for the host platform: query AST: a string input argument.
package com.ibm.team.repository.common.query.ast;

public interface IStringInputArg extends IInputArg, IString {
}
