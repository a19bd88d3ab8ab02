// Stand-in for the host platform: query AST: a string-valued operand (a string field or a string input argument).
package com.ibm.team.repository.common.query.ast;

public interface IString {
}
