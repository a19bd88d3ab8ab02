// Stand-in for the host platform: query AST: a UUID input argument.
package com.ibm.team.repository.common.query.ast;

public interface IUUIDInputArg extends IInputArg {
}
