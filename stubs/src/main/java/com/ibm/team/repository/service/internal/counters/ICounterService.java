// Stand-in for the host platform: the service that keeps the server's statistics counters, each
// named by group, name and facet.
package com.ibm.team.repository.service.internal.counters;

public interface ICounterService {

    /** The scalar counter of the given names, created on first use. */
    IScalarCounter createScalarCounter(String group, String name, String facet);

    /** The range counter of the given names, created on first use. */
    IRangeCounter createRangeCounter(String group, String name, String facet);

    void incrementCounter(IScalarCounter counter, long amount);

    void updateCounter(IRangeCounter counter, long amount);
}
