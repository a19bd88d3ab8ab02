// Stand-in for the source-control API library: IChangeSetSourcesPage.
package com.ibm.team.scm.common;

public interface IChangeSetSourcesPage {
}
