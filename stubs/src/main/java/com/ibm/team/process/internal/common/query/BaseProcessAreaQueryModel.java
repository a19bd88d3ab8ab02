// Stand-in for the host platform: query model of process areas (project and team areas).
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ProcessAreaQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseProcessAreaQueryModel extends BaseAuditableQueryModel {

    IStringField name();

    IBooleanField archived();

    interface ProcessAreaQueryModel extends BaseProcessAreaQueryModel, ISingleItemQueryModel {
        ProcessAreaQueryModel ROOT = new ProcessAreaQueryModelImpl(null, null);
    }
}
