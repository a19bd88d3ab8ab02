// Stand-in for the host platform: time units longer than a day.
package com.ibm.team.repository.service.internal.util;

public enum LargeTimeUnit {
    days(24L * 60 * 60 * 1000),
    weeks(7L * 24 * 60 * 60 * 1000),
    /** A month of 30 days. */
    months(30L * 24 * 60 * 60 * 1000),
    /** A year of 365 days. */
    years(365L * 24 * 60 * 60 * 1000);

    private final long millis;

    LargeTimeUnit(long millis) {
        this.millis = millis;
    }

    /** {@code count} of this unit, in milliseconds. */
    public long millis(long count) {
        return count * millis;
    }
}
