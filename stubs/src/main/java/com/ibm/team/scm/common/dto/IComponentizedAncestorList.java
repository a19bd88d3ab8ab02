// Stand-in for the source-control API library: data-transfer object IComponentizedAncestorList.
package com.ibm.team.scm.common.dto;

public interface IComponentizedAncestorList {
}
