// Stand-in for the host repository server that loads this plug-in: it creates the in-memory
// platform services, reads the plug-in's own list of its services (plugin-services.txt), creates
// and registers each so that AbstractService.getService finds it, routes /service/<interface>/...
// on localhost to the REST and raw services of the list, and runs the scheduled tasks it names.
package com.ibm.team.repository.service.internal.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.ibm.team.process.common.ProcessConfigurationElement;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.service.ProcessServerService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.internal.registry.AbstractActivationManagerOwner;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.repository.service.internal.monitoring.AbstractServiceExecutionMonitor;
import com.ibm.team.scm.common.internal.rest.IScmWebContentService;
import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.service.feed.FeedFactory;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;
import com.ibm.team.repository.service.internal.memory.MemoryContributorService;
import com.ibm.team.repository.service.internal.memory.MemoryNewTypeMigrationService;
import com.ibm.team.repository.service.internal.memory.MemoryTransactionService;

public class Host {

    /** The plug-in's own list of its services, a resource of the plug-in. */
    public static final String SERVICES_LIST = "plugin-services.txt"; //$NON-NLS-1$

    private static final String S = "com.ibm.team.repository.service."; //$NON-NLS-1$
    private static final String M = S + "internal.memory."; //$NON-NLS-1$
    private static final String C = "com.ibm.team.repository.common."; //$NON-NLS-1$

    /** The platform's own services: implementation class, then the interfaces it provides. */
    private static final String[][] PLATFORM_SERVICES = {
        { M + "MemoryTransactionService", S + "ITransactionService", S + "internal.IInternalTransactionService", S + "internal.IInternalPrimitiveTransactionService" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        { M + "MemoryItemService", S + "IRepositoryItemService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryQueryService", S + "IServerQueryService", C + "service.IQueryService" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { M + "MemoryCounterService", S + "internal.counters.ICounterService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "ReadOnlyModeService", S + "IReadOnlyModeService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "RefusingLicenseService", C + "ILicenseService", C + "ILicenseAdminService" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { M + "ServerDescriptionService", S + "IServerDescriptionService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "SingleServerOperationService", S + "IDistributedOperationService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryMetadataProviderManager", S + "internal.IComponentMetadataProviderManagerService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryMappingService", S + "internal.IMappingService", S + "internal.schemagen.IPersistentMappingService" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { M + "MemoryPermissionService", C + "service.IPermissionService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryContextManagerService", C + "service.IContextManagerService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryContributorService", C + "service.IContributorService", S + "internal.IInternalContributorService" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { M + "MemoryChangeEventService", C + "service.IChangeEventService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryLocationService", S + "ILocationService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryRepositoryImportService", S + "internal.IRepositoryImportService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryMigrationDataStore", "com.ibm.team.repository.migration.blackboard.IMigrationDataStore", "com.ibm.team.repository.migration.internal.service.IInternalMigrationDataStore" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { M + "MemoryConnectionPoolService", S + "internal.rdb.IConnectionPoolService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryComponentService", S + "IComponentService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { M + "MemoryNewTypeMigrationService", "com.ibm.team.repository.migration.internal.service.INewTypeMigrationService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { S + "internal.ContentService", S + "IContentService", S + "internal.IInternalContentService" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "com.ibm.team.process.internal.service.ProcessServerService", "com.ibm.team.process.service.IProcessServerService", "com.ibm.team.process.internal.common.service.IProcessService" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "com.ibm.team.process.internal.service.AccessGroupService", "com.ibm.team.process.internal.common.service.IAccessGroupService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "com.ibm.team.links.service.LinkService", "com.ibm.team.links.common.service.ILinkService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "com.ibm.team.jfs.app.distributed.DistributedDataService", "com.ibm.team.jfs.app.distributed.IDistributedDataService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "com.ibm.team.calm.foundation.server.HttpService", "com.ibm.team.calm.foundation.server.IHttpService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "com.ibm.team.projectmove.service.ProjectMoveProgressService", "com.ibm.team.projectmove.service.IProjectMoveProgressService" }, //$NON-NLS-1$ //$NON-NLS-2$
        { "com.ibm.team.scm.admin.service.SCMAdminService", "com.ibm.team.scm.admin.common.ISCMAdminService" }, //$NON-NLS-1$ //$NON-NLS-2$
    };

    /** The item models whose types are looked up by name: loaded at the start so that they are registered. */
    private static final String[] MODEL_PACKAGES = {
        "com.ibm.team.repository.common.model.RepositoryPackage", //$NON-NLS-1$
        "com.ibm.team.process.internal.common.ProcessPackage", //$NON-NLS-1$
        "com.ibm.team.links.internal.links.LinksPackage", //$NON-NLS-1$
        "com.ibm.team.scm.common.internal.ScmPackage", //$NON-NLS-1$
        "com.ibm.team.scm.common.internal.dto.impl.ScmDtoPackage", //$NON-NLS-1$
        "com.ibm.team.scm.common.internal.rest.dto.impl.ScmRestDtoPackage", //$NON-NLS-1$
        "com.ibm.team.scm.common.internal.rest2.dto.impl.ScmRest2DtoPackage", //$NON-NLS-1$
    };

    private final Map<String, Object> routes = new LinkedHashMap<String, Object>();
    private final Map<String, Object> created = new HashMap<String, Object>();
    private final Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
    private final List<String> failed = new ArrayList<String>();
    private final Map<String, AbstractConfigurationPropertyValidator> validators = new HashMap<String, AbstractConfigurationPropertyValidator>();
    private final Map<String, Object> contentRoutes = new HashMap<String, Object>();
    private final Map<String, ICrudService> cruds = new HashMap<String, ICrudService>();
    private final List<AbstractServiceExecutionMonitor<Object>> monitors = new ArrayList<AbstractServiceExecutionMonitor<Object>>();
    private final Map<String, IFeedItemQuery> feeds = new HashMap<String, IFeedItemQuery>();
    private final Map<String, HttpServlet> servlets = new LinkedHashMap<String, HttpServlet>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private Server server;

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("scm.host.port", System.getenv().getOrDefault("SCM_HOST_PORT", "9080")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Host host = start(Integer.parseInt(port));
        System.out.println("Host listening on http://localhost:" + host.getPort() + "/service/"); //$NON-NLS-1$ //$NON-NLS-2$
        host.server.join();
    }

    /** Starts the host: platform services, the plug-in's services, the HTTP routes and the tasks. */
    public static Host start(int port) throws Exception {
        Host host = new Host();
        for (String modelPackage : MODEL_PACKAGES) {
            Class.forName(modelPackage);
        }
        for (String[] line : PLATFORM_SERVICES) {
            host.create(line[0], List.of(line).subList(1, line.length));
        }
        FileSystemPart.load();
        host.loadServicesList();
        host.listen(port);
        return host;
    }

    /** The part of the list that the host created for the implementation class. */
    public Object getPart(String implementation) {
        return created.get(implementation);
    }

    /** The services of the list that failed to activate. */
    public List<String> getFailedServices() {
        return failed;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        scheduler.shutdownNow();
        server.stop();
    }

    /**
     * Reads the list: each line is "kind implementation-class argument..."; the list's own header
     * says what each kind does. Properties, validators, versions and configurations are read
     * first, then the parts are created in the order of the list.
     */
    @SuppressWarnings("unchecked")
    private void loadServicesList() throws Exception {
        InputStream in = Host.class.getClassLoader().getResourceAsStream(SERVICES_LIST);
        if (in == null) {
            throw new IllegalStateException("Missing " + SERVICES_LIST); //$NON-NLS-1$
        }
        List<String[]> lines = new ArrayList<String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) { //$NON-NLS-1$
                    lines.add(line.split("\\s+")); //$NON-NLS-1$
                }
            }
        }
        for (String[] words : lines) {
            if (words[0].equals("property")) { //$NON-NLS-1$
                String value = words[3].startsWith("${") ? System.getProperty(words[3].substring(2, words[3].length() - 1)) : words[3]; //$NON-NLS-1$
                properties.computeIfAbsent(words[1], k -> new HashMap<String, String>()).put(words[2], value);
            } else if (words[0].equals("version")) { //$NON-NLS-1$
                ComponentRegistry.INSTANCE.registerServiceVersion(words[1], words[2]);
            } else if (words[0].equals("configuration")) { //$NON-NLS-1$
                ComponentConfigurationRegistry.INSTANCE.register(new ComponentConfiguration(words[1], words[2]));
            } else if (words[0].equals("validator")) { //$NON-NLS-1$
                validators.put(words[2], (AbstractConfigurationPropertyValidator) newInstance(Class.forName(words[1])));
            }
        }
        for (String[] words : lines) {
            List<String> interfaces = List.of(words).subList(2, words.length);
            switch (words[0]) {
            case "property": //$NON-NLS-1$
            case "validator": //$NON-NLS-1$
            case "version": //$NON-NLS-1$
            case "configuration": //$NON-NLS-1$
                break;
            case "servlet": //$NON-NLS-1$
                servlets.put(words[2], (HttpServlet) Class.forName(words[1]).getDeclaredConstructor().newInstance());
                break;
            case "advisor": //$NON-NLS-1$
                ((ProcessServerService) AbstractService.lookup(IProcessServerService.class)).addAdvisor(words[2],
                        (IOperationAdvisor) create(words[1], List.of()), new ProcessConfigurationElement(words[2]));
                break;
            case "posttask": //$NON-NLS-1$
                ((MemoryTransactionService) AbstractService.lookup(ITransactionService.class))
                        .addPostOutermostTransactionTask((IPostOutermostTransactionTask) create(words[1], List.of()));
                break;
            case "content": //$NON-NLS-1$
                Object content = create(words[1], interfaces);
                for (String intf : interfaces) {
                    contentRoutes.put(intf, content);
                }
                break;
            case "crud": //$NON-NLS-1$
                cruds.put(words[2], (ICrudService) create(words[1], List.of()));
                break;
            case "monitor": //$NON-NLS-1$
                monitors.add((AbstractServiceExecutionMonitor<Object>) newInstance(Class.forName(words[1])));
                break;
            case "handler": //$NON-NLS-1$
                Object handler = create(words[1], List.of());
                if (words.length > 2) {
                    ((MemoryNewTypeMigrationService) AbstractService.lookup(INewTypeMigrationService.class))
                            .setNewTypeHandler(Class.forName(words[2]), (INewTypeHandler<?>) handler);
                }
                break;
            case "feed": //$NON-NLS-1$
                feeds.put(words[2], (IFeedItemQuery) create(words[1], List.of()));
                break;
            case "optional": //$NON-NLS-1$
                Method acquired = AbstractService.class.getDeclaredMethod("optionalServiceAcquired", String.class, Object.class); //$NON-NLS-1$
                acquired.setAccessible(true);
                acquired.invoke(created.get(words[1]), words[2], AbstractService.lookup(Class.forName(words[2])));
                break;
            default:
                Object service = create(words[1], interfaces);
                if (words[0].equals("rest") || words[0].equals("raw")) { //$NON-NLS-1$ //$NON-NLS-2$
                    for (String intf : interfaces) {
                        routes.put(intf, service);
                    }
                } else if (words[0].equals("task")) { //$NON-NLS-1$
                    OsgiServicesManager.INSTANCE.getBundleActivationOwnerMap().put(new TaskDescriptor(service), new AbstractActivationManagerOwner<Object>() {
                    });
                    schedule(service);
                }
            }
        }
    }

    private Object create(String implementation, List<String> interfaces) throws Exception {
        Object service = newInstance(Class.forName(implementation));
        for (String intf : interfaces) {
            AbstractService.register(Class.forName(intf), service);
        }
        created.put(implementation, service);
        if (service instanceof AbstractService) {
            Map<String, String> given = properties.getOrDefault(implementation, Map.of());
            Map<String, IStatus> checked = validate(implementation, given);
            for (Map.Entry<String, String> property : given.entrySet()) {
                IStatus status = checked.get(property.getKey());
                if (status != null && status.getSeverity() == IStatus.ERROR) {
                    LogFactory.getLog(Host.class).error(implementation + " " + property.getKey() + ": " + status.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    ((AbstractService) service).setConfigProperty(property.getKey(), property.getValue());
                }
            }
            try {
                callHook(service, "activate"); //$NON-NLS-1$
            } catch (InvocationTargetException e) {
                // As a host does, a service that fails to activate is logged and left unavailable.
                LogFactory.getLog(Host.class).error("Service failed to activate: " + implementation, e.getCause()); //$NON-NLS-1$
                for (String intf : interfaces) {
                    AbstractService.register(Class.forName(intf), null);
                }
                failed.add(implementation);
            }
        }
        return service;
    }

    /** Asks the validator listed for the service about its properties, numbers given as numbers; a refused one is not set. */
    private Map<String, IStatus> validate(String implementation, Map<String, String> given) {
        AbstractConfigurationPropertyValidator validator = validators.get(implementation);
        if (validator == null) {
            return Map.of();
        }
        Map<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<String, String> property : given.entrySet()) {
            try {
                values.put(property.getKey(), Long.valueOf(property.getValue()));
            } catch (NumberFormatException e) {
                values.put(property.getKey(), property.getValue());
            }
        }
        return validator.validateProperties(values, false);
    }

    /** Creates a service by its constructor, handing it the registered services that the constructor takes. */
    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == 0) {
                constructor = c;
            }
        }
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = AbstractService.lookup(constructor.getParameterTypes()[i]);
        }
        return constructor.newInstance(arguments);
    }

    /** Runs a task after its fixed delay (in seconds), again and again (a failed run too) while the delay it gives is not negative. */
    private void schedule(final Object task) throws Exception {
        long delay = ((Number) task.getClass().getMethod("getFixedDelay").invoke(task)).longValue(); //$NON-NLS-1$
        if (delay < 0) {
            return;
        }
        scheduler.schedule(new Runnable() {
            public void run() {
                try {
                    try {
                        callHook(task, "runTask"); //$NON-NLS-1$
                    } finally {
                        schedule(task);
                    }
                } catch (Exception e) {
                    LogFactory.getLog(Host.class).error("Task failed: " + task, e); //$NON-NLS-1$
                }
            }
        }, delay, TimeUnit.SECONDS);
    }

    /** The descriptor of a task the host created, as its registry keeps it: the implementation is a proxy that calls the task. */
    private static final class TaskDescriptor implements IExtensionServiceElementDescriptor<Object> {
        private final Object task;
        private final Object proxy;

        TaskDescriptor(Object task) {
            this.task = task;
            this.proxy = Proxy.newProxyInstance(task.getClass().getClassLoader(), task.getClass().getInterfaces(), (p, method, args) -> {
                try {
                    return method.invoke(task, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        }

        public String getImplementationClassAttribute() {
            return task.getClass().getName();
        }

        /** The list names no component. */
        public String getComponentIdAttribute() {
            return null;
        }

        /** The host created the task. */
        public boolean isStarted() {
            return true;
        }

        public void start() {
        }

        public Object getImplementation() {
            return proxy;
        }
    }

    /** Calls a protected no-argument life-cycle method that the service or one of its bases declares. */
    static Object callHook(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (NoSuchMethodException e) {
                // look in the base class
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void listen(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1"); //$NON-NLS-1$
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder((Filter) (req, resp, chain) -> signIn((HttpServletRequest) req, resp, chain)),
                "/*", EnumSet.of(DispatcherType.REQUEST)); //$NON-NLS-1$
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                route(req, resp);
            }
        }), "/service/*"); //$NON-NLS-1$
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                feed(req, resp);
            }
        }), "/feed/*"); //$NON-NLS-1$
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                crud(req, resp);
            }
        }), "/resource/*"); //$NON-NLS-1$
        for (Map.Entry<String, HttpServlet> servlet : servlets.entrySet()) {
            context.addServlet(new ServletHolder(servlet.getValue()), servlet.getKey());
        }
        server.setHandler(context);
        server.start();
        // the repository's public URL and the root of its public URIs: the address the host listens on
        String url = "http://" + connector.getHost() + ":" + connector.getLocalPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        AbstractService.setPublicRepositoryURL(url);
        ((AbstractService) AbstractService.lookup(IServerDescriptionService.class)).setConfigProperty("publicUriRoot", url); //$NON-NLS-1$
    }

    /**
     * The sign-in service's stand-in: the request runs for the user that its Basic authorization
     * names (no password store here, so the name is taken as given), else for the user of the
     * setting scm.host.user (ADMIN), in the roles of the setting scm.host.roles.
     */
    private void signIn(HttpServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        String user = System.getProperty("scm.host.user", "ADMIN"); //$NON-NLS-1$ //$NON-NLS-2$
        String authorization = req.getHeader("Authorization"); //$NON-NLS-1$
        if (authorization != null && authorization.startsWith("Basic ")) { //$NON-NLS-1$
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            user = credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : credentials; //$NON-NLS-1$
        }
        final String userId = user;
        final Set<String> roles = Set.of(System.getProperty("scm.host.roles", "JazzAdmins,JazzUsers").split(",")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        TeamServiceContext previous = TeamServiceContext.getCurrent();
        try {
            TeamServiceContext.setCurrent(contextFor(userId, roles));
            AbstractService.setRequestLocales(Collections.list(req.getLocales()));
            AbstractService.setRequestRepositoryURL(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            chain.doFilter(new HttpServletRequestWrapper(req) {
                @Override
                public String getRemoteUser() {
                    return userId;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return roles.contains(role);
                }
            }, resp);
        } catch (TeamRepositoryException e) {
            ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } finally {
            TeamServiceContext.setCurrent(previous);
        }
    }

    /** The service context of a request of the user, in the given roles; the user's contributor is made on first use. */
    public static TeamServiceContext contextFor(String userId, Set<String> roles) throws TeamRepositoryException {
        MemoryContributorService contributors = (MemoryContributorService) AbstractService.lookup(IInternalContributorService.class);
        return new TeamServiceContext(userId, contributors.contributorFor(userId),
                contributors.fetchContributorRecordItemIdByUserId(userId), roles);
    }

    /** A web content service: GET streams the content that get(uri) answers. */
    private static void content(IScmWebContentService service, String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!req.getMethod().equals("GET")) { //$NON-NLS-1$
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        try {
            TeamContent content = service.get(uri);
            resp.setContentType(content.getMediaType());
            try (InputStream in = content.getInputStream()) {
                in.transferTo(resp.getOutputStream());
            }
        } catch (TeamRepositoryException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.valueOf(e.getMessage()));
        }
    }

    /** /resource/...: a virtual resource is read by the CRUD service listed as "virtual", an item by the one listed as "item". */
    void crud(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            String query = req.getQueryString();
            Location location = Location.location(new URI(req.getRequestURL() + (query == null ? "" : "?" + query))); //$NON-NLS-1$ //$NON-NLS-2$
            boolean virtual = req.getPathInfo() != null && req.getPathInfo().startsWith("/virtual/"); //$NON-NLS-1$
            ICrudService service = cruds.get(virtual ? "virtual" : "item"); //$NON-NLS-1$ //$NON-NLS-2$
            if (service == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else if (virtual) {
                resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
                writeJson(resp.getWriter(), service.readVirtual(location), 0);
            } else {
                IItem item = service.readItem(location.getItemHandle(), req.getParameterMap());
                service.getSerializer().serializeItem(req, resp, location, item);
            }
        } catch (URISyntaxException | IllegalArgumentException | IllegalStateException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(e.getMessage()));
        } catch (TeamRepositoryException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.valueOf(e.getMessage()));
        }
    }

    /** /feed/name: the change events of a feed query listed with "feed", as JSON. */
    void feed(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1); //$NON-NLS-1$
        IFeedItemQuery query = feeds.get(name);
        if (query == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            String max = req.getParameter("max"); //$NON-NLS-1$
            IFeedItemQuery.Response result = query.getItems(req.getParameterMap(), null, max == null ? 50 : Integer.parseInt(max));
            if (result == null) {
                // the query's answer for an item that doesn't exist: an empty feed
                result = new IFeedItemQuery.Response(List.of(), null, null, null);
            }
            IChangeEventRenderer renderer = AbstractService.lookup(IChangeEventRenderer.class);
            FeedFactory factory = new FeedFactory();
            List<IFeedEntry> entries = new ArrayList<IFeedEntry>();
            for (IChangeEvent event : result.getChangeEvents()) {
                entries.add(renderer.renderFeedEntry(factory, new FeedFactory.Entry(event.getTitle()), event));
            }
            resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            // a null title leaves the host's own: the feed's name
            writeJson(resp.getWriter(), Map.of("title", result.getTitle() == null ? name : result.getTitle(), "entries", entries), 0); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (TeamRepositoryException e) {
            resp.sendError(status(e), String.valueOf(e.getMessage()));
        }
    }

    /** /service/interface/rest: a raw service gets perform_METHOD(rest, ...), a REST one methodRest(parms). */
    void route(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1); //$NON-NLS-1$
        int slash = path.indexOf('/');
        String intf = slash < 0 ? path : path.substring(0, slash);
        String rest = slash < 0 ? "" : path.substring(slash + 1); //$NON-NLS-1$
        Object service = routes.get(intf);
        if (contentRoutes.containsKey(intf)) {
            content((IScmWebContentService) contentRoutes.get(intf), rest, req, resp);
            return;
        }
        if (service == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No service " + intf); //$NON-NLS-1$
            return;
        }
        try {
            Method raw = findMethod(service.getClass(), "perform_" + req.getMethod(), 3); //$NON-NLS-1$
            if (raw != null) {
                // As the platform shows them to its raw services: the whole path in the path info, rooted at /service.
                raw.invoke(service, rest, new HttpServletRequestWrapper(req) {
                    @Override
                    public String getPathInfo() {
                        return "/service" + super.getPathInfo(); //$NON-NLS-1$
                    }

                    @Override
                    public String getServletPath() {
                        return ""; //$NON-NLS-1$
                    }
                }, resp);
                return;
            }
            String segment = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest; //$NON-NLS-1$
            String name = req.getMethod().toLowerCase() + (segment.isEmpty() ? "" : Character.toUpperCase(segment.charAt(0)) + segment.substring(1)); //$NON-NLS-1$
            Method call = findMethod(Class.forName(intf), name, -1);
            if (call == null || call.getParameterCount() > 1) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No method " + name); //$NON-NLS-1$
                return;
            }
            Object[] arguments = call.getParameterCount() == 0 ? new Object[0]
                    : new Object[] { parameters(call.getParameterTypes()[0], req) };
            List<Object> tokens = new ArrayList<Object>();
            for (AbstractServiceExecutionMonitor<Object> monitor : monitors) {
                tokens.add(monitor.preInvoke(service, call, arguments));
            }
            Object result;
            Throwable error = null;
            try {
                result = call.invoke(service, arguments);
            } catch (InvocationTargetException e) {
                error = e.getCause();
                throw e;
            } finally {
                for (int i = 0; i < monitors.size(); i++) {
                    monitors.get(i).postInvoke(tokens.get(i), service, call, arguments, error);
                }
            }
            resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            Writer out = resp.getWriter();
            writeJson(out, result, 0);
            out.flush();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (!resp.isCommitted()) { // else a raw service has written its own error answer
                resp.sendError(status(cause), String.valueOf(cause));
            }
        } catch (ReflectiveOperationException e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
        }
    }

    /** The status of a failure as a host answers it: that of the failure or of its first cause that has one (bad request 400, not found 404, refused 403), else 500. */
    private static int status(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            int status = ServerHttpUtil.toHttpStatusCode(t);
            if (status != HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                return status;
            }
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && (parameterCount < 0 || m.getParameterCount() == parameterCount)) {
                return m;
            }
        }
        return null;
    }

    /** Fills the public fields of a parameter object from the request's parameters of the same names. */
    private static Object parameters(Class<?> type, HttpServletRequest req) throws ReflectiveOperationException {
        Object parms = type.getDeclaredConstructor().newInstance();
        for (Field f : type.getFields()) {
            String[] values = req.getParameterValues(f.getName());
            if (values == null || Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                continue;
            }
            Class<?> t = f.getType();
            if (t.isArray()) {
                Object array = Array.newInstance(t.getComponentType(), values.length);
                for (int i = 0; i < values.length; i++) {
                    Array.set(array, i, convert(t.getComponentType(), values[i]));
                }
                f.set(parms, array);
            } else {
                f.set(parms, convert(t, values[0]));
            }
        }
        return parms;
    }

    private static Object convert(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        return value;
    }

    /** Writes a result as JSON: values, arrays, collections, maps, and objects by their public fields and getters. */
    static void writeJson(Writer out, Object value, int depth) throws IOException {
        if (value == null || depth > 8) {
            out.write("null"); //$NON-NLS-1$
        } else if (value instanceof Number || value instanceof Boolean) {
            out.write(value.toString());
        } else if (value.getClass().isArray() || value instanceof Collection) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : arrayList(value);
            out.write('[');
            String sep = ""; //$NON-NLS-1$
            for (Object item : items) {
                out.write(sep);
                writeJson(out, item, depth + 1);
                sep = ","; //$NON-NLS-1$
            }
            out.write(']');
        } else if (value instanceof CharSequence || value instanceof Enum
                || (value.getClass().getName().startsWith("java.") && !(value instanceof Map))) { //$NON-NLS-1$
            out.write(quote(value.toString()));
        } else {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    fields.put(String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        try {
                            fields.put(f.getName(), f.get(value));
                        } catch (IllegalAccessException e) {
                            // a field that can't be read is left out
                        }
                    }
                }
                for (Method m : value.getClass().getMethods()) {
                    String n = m.getName();
                    int skip = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0; //$NON-NLS-1$ //$NON-NLS-2$
                    if (skip > 0 && n.length() > skip && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
                            && !m.getDeclaringClass().getName().startsWith("org.eclipse.emf.")) { //$NON-NLS-1$
                        try {
                            fields.put(Character.toLowerCase(n.charAt(skip)) + n.substring(skip + 1), m.invoke(value));
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            // a getter that can't answer is left out
                        }
                    }
                }
            }
            out.write('{');
            String sep = ""; //$NON-NLS-1$
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                out.write(sep);
                out.write(quote(e.getKey()));
                out.write(':');
                writeJson(out, e.getValue(), depth + 1);
                sep = ","; //$NON-NLS-1$
            }
            out.write('}');
        }
    }

    /** A JSON string. */
    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    private static List<Object> arrayList(Object array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }
}
