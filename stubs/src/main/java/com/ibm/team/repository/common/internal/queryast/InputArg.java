// Stand-in for the host platform: query AST implementation: an input argument; its type tells which kind of value it takes
// ("String", "UUID", "DateTime", "Boolean", "Integer", "Long", "BigDecimal", "Enum", "ItemHandle",
// "ItemType").
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

public class InputArg implements IStringInputArg, IUUIDInputArg, IDateTimeInputArg, IBooleanInputArg, INumericInputArg,
        IEnumInputArg, IItemHandleInputArg, IItemTypeInputArg {

    private final String type;

    public InputArg(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "?" + type; //$NON-NLS-1$
    }
}
