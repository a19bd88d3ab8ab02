// Stand-in for the source-control API library: data-transfer object IAncestorReport.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface IAncestorReport {
    List<INameItemPair> getNameItemPairs();
}
