// Stand-in for the host platform: a column of the rows a data query answers.
package com.ibm.team.repository.common.query;

public interface IDataField {

    String getName();
}
