// Stand-in for the host platform: query AST: the model of a single-valued item reference (or of the queried item itself) and the
// conditions on it; values are handles or item handle input arguments.
package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.IItemType;

public interface ISingleItemQueryModel extends IQueryModel, ISelectionElement {

    IPredicate _eq(Object handle);

    IPredicate _in(Object[] handles);

    IPredicate _isNull();

    /** True when the referenced item is of {@code type} (or a subtype). */
    IPredicate _isTypeOf(IItemType type);

    /** The same path seen as a model of the target type {@code targetRoot} (a ROOT model). */
    <T extends IQueryModel> T _target(T targetRoot);
}
