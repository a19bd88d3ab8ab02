// Stand-in for the host platform: a query whose results are rows of selected fields of the items of its model's
// type.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;

public interface IDataQuery extends IQuery {

    IFactory FACTORY = new IFactory() {
        public IDataQuery newInstance(IQueryModel model) {
            return new AstQuery(model, true);
        }
    };

    interface IFactory {
        IDataQuery newInstance(IQueryModel model);
    }

    /** Adds the elements to the selected columns, in order; returns this query. */
    IDataQuery select(ISelectionElement... elements);

    /** Answers only distinct rows; returns this query. */
    IDataQuery distinct();

    /**
     * Makes this a count query: it answers the number of matching rows (per group, if grouped).
     * Returns the element that stands for the count, to select as a column.
     */
    ISelectionElement count();

    IDataQuery groupBy(ISelectionElement... elements);
}
