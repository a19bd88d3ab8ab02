// Stand-in for the host platform: a value of a transactional cache that may still be computed by
// another thread; get waits for it.
package com.ibm.team.repository.common.internal.util;

import java.util.concurrent.Future;

public interface IFutureValue<V> extends Future<V> {

    /** Waits for the value; throws CancellationException if its computation was cancelled. */
    V get() throws InterruptedException;

    /** The value if it is computed, else null, without waiting. */
    V getIfSet();
}
