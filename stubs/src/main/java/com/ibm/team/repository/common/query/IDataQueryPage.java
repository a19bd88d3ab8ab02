// Stand-in for the host platform: one page of the rows a data query answers.
package com.ibm.team.repository.common.query;

public interface IDataQueryPage extends IQueryPage {

    IDataRow getRow(int index);
}
