// Stand-in for the host platform: the counter service; it keeps each counter in memory, by group,
// name and facet.
package com.ibm.team.repository.service.internal.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

public class MemoryCounterService extends AbstractService implements ICounterService {

    /** How often something happened. */
    static final class Scalar implements IScalarCounter {
        long count;

        @Override
        public synchronized String toString() {
            return Long.toString(count);
        }
    }

    /** The amounts added: how many, their total, least and greatest. */
    static final class Range implements IRangeCounter {
        long count;
        long total;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;

        @Override
        public synchronized String toString() {
            return "count " + count + ", total " + total + ", min " + min + ", max " + max; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    private final Map<String, Scalar> scalars = new ConcurrentHashMap<String, Scalar>();
    private final Map<String, Range> ranges = new ConcurrentHashMap<String, Range>();

    private static String key(String group, String name, String facet) {
        return group + '/' + name + '/' + facet;
    }

    public IScalarCounter createScalarCounter(String group, String name, String facet) {
        return scalars.computeIfAbsent(key(group, name, facet), k -> new Scalar());
    }

    public IRangeCounter createRangeCounter(String group, String name, String facet) {
        return ranges.computeIfAbsent(key(group, name, facet), k -> new Range());
    }

    public void incrementCounter(IScalarCounter counter, long amount) {
        Scalar s = (Scalar) counter;
        synchronized (s) {
            s.count += amount;
        }
    }

    public void updateCounter(IRangeCounter counter, long amount) {
        Range r = (Range) counter;
        synchronized (r) {
            r.count++;
            r.total += amount;
            r.min = Math.min(r.min, amount);
            r.max = Math.max(r.max, amount);
        }
    }
}
