// Stand-in for the source-control API library: data-transfer object ICustomAttributeList.
package com.ibm.team.scm.common.dto;

import java.util.Map;

public interface ICustomAttributeList {
    Map<String, Object> getCustomAttributes();
}
