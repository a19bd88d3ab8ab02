// Stand-in for the host platform: query AST: a timestamp input argument.
package com.ibm.team.repository.common.query.ast;

public interface IDateTimeInputArg extends IInputArg {
}
