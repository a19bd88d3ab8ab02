// Stand-in for the host platform: the base class of the services that the host creates. The host
// registers every service that it creates here, under the interfaces it provides, so that
// getService finds it, and hands each service the configuration properties it was given.
package com.ibm.team.repository.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractService {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    private final Map<String, String> configProperties = new ConcurrentHashMap<String, String>();

    /** Called by the host: makes {@code service} the one that {@code getService(intf)} answers. */
    public static void register(Class<?> intf, Object service) {
        SERVICES.put(intf, service);
    }

    public <T> T getService(Class<T> intf) {
        Object service = SERVICES.get(intf);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + intf.getName()); //$NON-NLS-1$
        }
        return intf.cast(service);
    }

    /** Called by the host with the properties that its configuration holds for this service. */
    public void setConfigProperty(String name, String value) {
        configProperties.put(name, value);
        configurationChanged();
    }

    public String getStringConfigProperty(String name) {
        return configProperties.get(name);
    }

    public Boolean getBooleanConfigProperty(String name) {
        String value = configProperties.get(name);
        return value == null ? null : Boolean.valueOf(value);
    }

    public Integer getIntegerConfigProperty(String name) {
        String value = configProperties.get(name);
        return value == null ? null : Integer.valueOf(value);
    }

    public Long getLongConfigProperty(String name) {
        String value = configProperties.get(name);
        return value == null ? null : Long.valueOf(value);
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /** Called by the host once the service is created and registered. */
    protected void activate() {
    }

    protected void deactivate() {
    }

    protected void configurationChanged() {
    }

    protected void optionalServiceAcquired(String serviceName, Object service) {
    }

    protected void optionalServiceReleased(String serviceName, Object service) {
    }
}
