// Stand-in for the host platform: watches the calls the host makes to services: told before each
// call, and after it with what {@code preInvoke} answered.
package com.ibm.team.repository.service.internal.monitoring;

import java.lang.reflect.Method;

public abstract class AbstractServiceExecutionMonitor<T> {

    public abstract T preInvoke(Object service, Method method, Object[] arguments);

    public abstract void postInvoke(T token, Object service, Method method, Object[] arguments, Throwable error);
}
