// Stand-in for the host platform: query AST: an input argument, a placeholder in a query whose value is passed when the query runs.
// Each appearance of an argument in the filter, in reading order (left to right), takes the next
// of the parameters the query is run with.
package com.ibm.team.repository.common.query.ast;

public interface IInputArg {
}
