// Stand-in for the host platform: a licence type installed on the server, with the licence keys
// it bundles.
package com.ibm.team.repository.common;

import java.util.List;

public interface IContributorLicenseType {

    String getId();

    List<IContributorLicenseType> getKeys();
}
