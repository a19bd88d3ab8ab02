// Stand-in for the host platform: a query whose results are handles of the items of its model's type.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.ast.IQueryModel;

public interface IItemQuery extends IQuery {

    IFactory FACTORY = new IFactory() {
        public IItemQuery newInstance(IQueryModel model) {
            return new AstQuery(model, false);
        }
    };

    interface IFactory {
        IItemQuery newInstance(IQueryModel model);
    }
}
