// Stand-in for the host platform: shares operations and maps among the servers of a cluster.
// Nothing is called on it here; it is handed to the caches.
package com.ibm.team.repository.service;

public interface IDistributedOperationService {
}
