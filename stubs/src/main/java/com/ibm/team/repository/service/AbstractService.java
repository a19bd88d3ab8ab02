// Stand-in for the host platform: the base class of the services that the host creates. The host
// registers every service that it creates here, under the interfaces it provides, so that
// getService finds it, and hands each service the configuration properties it was given.
package com.ibm.team.repository.service;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public abstract class AbstractService {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    private static final ThreadLocal<String> REQUEST_URL = new ThreadLocal<String>();

    private static final ThreadLocal<List<Locale>> REQUEST_LOCALES = new ThreadLocal<List<Locale>>();

    private static volatile String publicRepositoryURL;

    private final Map<String, String> configProperties = new ConcurrentHashMap<String, String>();

    /** Called by the host: makes {@code service} the one that {@code getService(intf)} answers. */
    public static void register(Class<?> intf, Object service) {
        if (service == null) {
            SERVICES.remove(intf);
            return;
        }
        SERVICES.put(intf, service);
    }

    public <T> T getService(Class<T> intf) {
        return lookup(intf);
    }

    /** Called by the host: the service registered under {@code intf}. */
    public static <T> T lookup(Class<T> intf) {
        Object service = SERVICES.get(intf);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + intf.getName()); //$NON-NLS-1$
        }
        return intf.cast(service);
    }

    /** Called by the host with the properties that its configuration holds for this service. */
    public void setConfigProperty(String name, String value) {
        configProperties.put(name, value);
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

    public Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /** Called by the host: the public URL of the repository (the root of its services). */
    public static void setPublicRepositoryURL(String url) {
        publicRepositoryURL = url;
    }

    /** Called by the host on the thread of a request: the repository URL the request was sent to. */
    public static void setRequestRepositoryURL(String url) {
        if (url == null) {
            REQUEST_URL.remove();
        } else {
            REQUEST_URL.set(url);
        }
    }

    public String getPublicRepositoryURL() {
        return publicRepositoryURL;
    }

    /** The repository URL the current request was sent to; the public one outside a request. */
    public String getRequestRepositoryURL() {
        String url = REQUEST_URL.get();
        return url != null ? url : publicRepositoryURL;
    }

    /** Called by the host on the thread of a request: the locales the client accepts, best first. */
    public static void setRequestLocales(List<Locale> locales) {
        if (locales == null) {
            REQUEST_LOCALES.remove();
        } else {
            REQUEST_LOCALES.set(locales);
        }
    }

    /** The locales the client of the current request accepts, best first; the server's own outside a request. */
    public Enumeration<Locale> getClientLocales() {
        List<Locale> locales = REQUEST_LOCALES.get();
        if (locales == null || locales.isEmpty()) {
            locales = Collections.singletonList(Locale.getDefault());
        }
        return Collections.enumeration(locales);
    }

    /** The contributor the current request runs for, or null outside a request. */
    public IContributorHandle getAuthenticatedContributor() {
        TeamServiceContext context = TeamServiceContext.getCurrent();
        return context == null ? null : context.getContributor();
    }

    /** Runs {@code block} in a transaction of the transaction service. */
    public <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> block) throws TeamRepositoryException {
        return getService(ITransactionService.class).runInTransaction(readOnly, block);
    }

    /**
     * Throws an IllegalStateException unless the running transaction (or none) is of one of the
     * given kinds (unchecked: the plug-in's callers declare no repository exception for it).
     */
    protected void checkValidTransaction(int validTypes) {
        try {
            getService(ITransactionService.class).checkValidTransaction(validTypes);
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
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
