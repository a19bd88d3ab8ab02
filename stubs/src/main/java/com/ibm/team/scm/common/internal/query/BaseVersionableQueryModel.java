// Stand-in for the source-control API library: the query model of versionables.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseUnmanagedItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.VersionableQueryModelImpl;

public interface BaseVersionableQueryModel extends BaseUnmanagedItemQueryModel {

    interface VersionableQueryModel extends BaseVersionableQueryModel, ISingleItemQueryModel {
        VersionableQueryModel ROOT = new VersionableQueryModelImpl(null, null);
    }

    interface ManyVersionableQueryModel extends BaseVersionableQueryModel {
    }
}
