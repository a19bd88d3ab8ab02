// Stand-in for the source-control API library: data-transfer object IGenericAttributes.
package com.ibm.team.scm.common.dto;

import java.util.Map;

public interface IGenericAttributes {
    Map<String, Object> getAttributes();
}
