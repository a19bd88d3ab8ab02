// Stand-in for the host platform: rewrites the repository URLs an item holds when it is fetched
// and saved.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemURLRewriter<T> {

    void rewriteItemOnFetch(IJPIMappingService mappingService, T item) throws TeamRepositoryException;

    void rewriteItemOnSave(IJPIMappingService mappingService, T item) throws TeamRepositoryException;
}
