// Stand-in for the source-control API library: the query model of historic bases.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.HistoricBasisQueryModelImpl;

public interface BaseHistoricBasisQueryModel extends BaseSimpleItemQueryModel {

    BaseBaselineQueryModel.BaselineQueryModel basis();

    BaseComponentQueryModel.ComponentQueryModel component();

    INumericField index();

    BaseWorkspaceQueryModel.WorkspaceQueryModel workspace();

    interface HistoricBasisQueryModel extends BaseHistoricBasisQueryModel, ISingleItemQueryModel {
        HistoricBasisQueryModel ROOT = new HistoricBasisQueryModelImpl(null, null);
    }

    interface ManyHistoricBasisQueryModel extends BaseHistoricBasisQueryModel {
    }
}
