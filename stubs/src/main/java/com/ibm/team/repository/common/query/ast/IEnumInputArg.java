// Stand-in for the host platform: query AST: an enumeration input argument.
package com.ibm.team.repository.common.query.ast;

public interface IEnumInputArg extends IInputArg {
}
