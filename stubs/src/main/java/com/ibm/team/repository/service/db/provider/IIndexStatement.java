// Stand-in for the host platform: the SQL statement that creates an index.
package com.ibm.team.repository.service.db.provider;

public interface IIndexStatement {

    String getStatement();
}
