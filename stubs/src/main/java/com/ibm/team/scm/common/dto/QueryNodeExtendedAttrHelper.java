// Stand-in for the source-control API library: the operation names of the queries over custom
// attributes (the same names as QueryOperations).
package com.ibm.team.scm.common.dto;

public class QueryNodeExtendedAttrHelper {
    public static final String OPERATION_AND = QueryOperations.OPERATION_AND;
    public static final String OPERATION_OR = QueryOperations.OPERATION_OR;
    public static final String OPERATION_EQUALS = QueryOperations.OPERATION_EQUALS;
    public static final String OPERATION_HAS_ATTRIBUTE = QueryOperations.OPERATION_HAS_ATTRIBUTE;
    public static final String OPERATION_BASELINE = QueryOperations.OPERATION_BASELINE;

    private QueryNodeExtendedAttrHelper() {
    }
}
