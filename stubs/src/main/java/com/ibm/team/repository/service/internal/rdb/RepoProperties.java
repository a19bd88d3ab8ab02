// Stand-in for the host platform: the repository's own properties, kept in a table of the
// relational storage, which the in-memory host does not have.
package com.ibm.team.repository.service.internal.rdb;

import java.sql.Connection;

import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

public class RepoProperties {

    public RepoProperties(RepositoryQueryRewriter rewriter, Connection connection) {
    }

    private static UnsupportedOperationException noStorage() {
        return new UnsupportedOperationException("Repository properties need the relational storage"); //$NON-NLS-1$
    }

    public boolean containsKey(String key) {
        throw noStorage();
    }

    public String get(String key) {
        throw noStorage();
    }

    public void put(String key, String value) {
        throw noStorage();
    }
}
