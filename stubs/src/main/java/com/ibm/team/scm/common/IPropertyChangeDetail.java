// Stand-in for the source-control API library: the property detail of a change in a current patch.
package com.ibm.team.scm.common;

public interface IPropertyChangeDetail extends IChangeDetail {

    String getPropertyName();

    String getBeforeValue();

    String getAfterValue();
}
