// Stand-in for the source-control API library: hands out the providers (items, links) to code shared by
// clients and the server.
package com.ibm.team.scm.common.providers;

public interface ProviderFactory {

    ItemProvider getItemProvider();

    LinkProvider getLinkProvider();
}
