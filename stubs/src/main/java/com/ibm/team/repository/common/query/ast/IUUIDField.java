// Stand-in for the host platform: query AST: a UUID field.
package com.ibm.team.repository.common.query.ast;

public interface IUUIDField extends IField {
}
