// Stand-in for the host platform: query AST: a string field.
package com.ibm.team.repository.common.query.ast;

public interface IStringField extends IField, IString {
}
