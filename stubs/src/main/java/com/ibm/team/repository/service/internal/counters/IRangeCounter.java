// Stand-in for the host platform: a counter of amounts (their total, least and greatest).
package com.ibm.team.repository.service.internal.counters;

public interface IRangeCounter {
}
