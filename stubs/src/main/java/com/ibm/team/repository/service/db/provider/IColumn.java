// Stand-in for the host platform: a column as the database provider sees it.
package com.ibm.team.repository.service.db.provider;

public interface IColumn {

    String getDbName();
}
