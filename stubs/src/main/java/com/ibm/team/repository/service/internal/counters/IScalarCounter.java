// Stand-in for the host platform: a counter that only grows: how often something happened.
package com.ibm.team.repository.service.internal.counters;

public interface IScalarCounter {
}
