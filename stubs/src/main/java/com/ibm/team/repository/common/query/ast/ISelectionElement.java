// Stand-in for the host platform: query AST: something a data query can select or order by (a field or a model).
package com.ibm.team.repository.common.query.ast;

public interface ISelectionElement {
}
