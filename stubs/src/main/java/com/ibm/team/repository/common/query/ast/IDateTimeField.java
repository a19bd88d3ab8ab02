// Stand-in for the host platform: query AST: a timestamp field.
package com.ibm.team.repository.common.query.ast;

public interface IDateTimeField extends IField {
}
