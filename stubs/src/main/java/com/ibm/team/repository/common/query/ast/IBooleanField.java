// Stand-in for the host platform: query AST: a boolean field.
package com.ibm.team.repository.common.query.ast;

public interface IBooleanField extends IField {
}
