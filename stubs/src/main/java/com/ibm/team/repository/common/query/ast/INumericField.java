// Stand-in for the host platform: query AST: a numeric field.
package com.ibm.team.repository.common.query.ast;

public interface INumericField extends IField {
}
