package com.ibm.team.scm.service.internal.migration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores timing and count information for SCM migration
 */
public class ScmMigrationStats {
    /**
     * Insertion order is kept so the display methods list kinds in the order they were first
     * timed.
     */
    private Map<String,Long> times = new LinkedHashMap<String,Long>();
    /**
     * Counts are shown only for kinds that also have a time entry.
     */
    private Map<String,Long> count = new HashMap<String,Long>();
    /**
     * The timer starts at construction, so the first done() without start() measures from
     * creation.
     */
    private long currentStart = System.currentTimeMillis();  
    
    public static final String KIND_BASELINE = "baseline";  //$NON-NLS-1$
    public static final String KIND_CHANGE_HISTORY = "changeHistory";  //$NON-NLS-1$
    public static final String KIND_COMPONENT = "component";  //$NON-NLS-1$
    public static final String KIND_COMPONENT_ENTRIES = "componentEntries";  //$NON-NLS-1$
    public static final String KIND_CONFIGURATIONS = "configurations";  //$NON-NLS-1$
    public static final String KIND_HISTORIC_BASIS = "historicBasis";  //$NON-NLS-1$
    public static final String KIND_UNCONVERTED_BASELINES = "unconvertedBaselines";  //$NON-NLS-1$

    private long total = 0;
    public void setTotalStates(long total) {
        this.total = total;
    }
    public long getTotalStates() {
        return total;
    }
    public void start() {
        currentStart = System.currentTimeMillis();
    }
    /**
     * Adds the time since the last start() or done() to this kind, then restarts the timer, so
     * consecutive done() calls time consecutive phases.
     */
    public void done(String kind) {
        long diff = System.currentTimeMillis()-currentStart;
        Long currentTime = times.get(kind);
        if (currentTime == null) {
            currentTime = 0L;
        }
        // Store the increased time for this kind
        times.put(kind, currentTime+diff);
        currentStart = System.currentTimeMillis(); // restart the timer
    }
    public void count(String kind) {
        Long currentCount = count.get(kind);
        if (currentCount == null) {
            currentCount = 0L;
        }
        // Store the increased count for this kind
        currentCount++;
        count.put(kind, currentCount);
    }
    /**
     * Adds amount to the running count; a missing kind starts at 0.
     */
    public void count(String kind, long amount) {
        Long currentCount = count.get(kind);
        if (currentCount == null) {
            currentCount = 0L;
        }
        // Store the increased count for this kind
        currentCount += amount;
        count.put(kind, currentCount);
    }
    /**
     * Return a multiline description of the statistics relative to count.
     */
    public String display() {
        StringBuilder result = new StringBuilder();
        // Only kinds recorded through done() appear; e.g. times {baseline=120} and count
        // {baseline=3} gives "baseline: (3) 120ms".
        for (String kind : times.keySet()) {
            long time = times.containsKey(kind) ? times.get(kind) : 0;
            long num = count.containsKey(kind) ? count.get(kind) : 0;
            result.append(kind+": ("+num+") "+time+"ms"+"\n"); //$NON-NLS-1$
        }
        return result.toString();
    }
    /**
     * Return a single-line description of the statistics relative to count.
     */
    public String displayLine() {
        StringBuilder result = new StringBuilder();
        for (String kind : times.keySet()) {
            long time = times.containsKey(kind) ? times.get(kind) : 0;
            long num = count.containsKey(kind) ? count.get(kind) : 0;
            result.append(kind+": "); //$NON-NLS-1$
            // A zero count is omitted, e.g. "component: 45ms  ".
            if (num > 0) {
                result.append("("+num+") ");
            }
            result.append(time+"ms"+"  "); //$NON-NLS-1$
        }
        return result.toString();
    }
    /**
     * Return the number of times a kind of transformation was done
     */
    public long getCount(String kind) {
        if (count.containsKey(kind)) {
            return count.get(kind);
        } else {
            return 0;
        }
    }
}
