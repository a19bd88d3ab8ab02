/*
 * Serves the REST properties of one component's configuration, seen either inside a workspace or
 * inside a snapshot or baseline. Each constructor sets the component plus one kind of context and
 * leaves the other context fields null, and most methods branch on which of them is non-null.
 * Property requests arrive through getThisProperty, which sends each property name to a helper
 * that builds or reuses another proxy (baseline, workspace, snapshot or component) and returns
 * that proxy's properties. Configuration and history providers come from the baseline or the
 * workspace, but the order of preference is not the same in every method.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ProxyPropertyHelper;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil.HistorySpecifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigurationProxy extends JazzProxy {
    /**
     * Set by both constructors; of the three context fields, workspaceProxy is non-null only in
     * the first form, snapshotProxy and baselineProxy only in the second.
     */
    private final ComponentProxy componentProxy;
    private final WorkspaceProxy workspaceProxy;
    private final SnapshotProxy  snapshotProxy;
    private final BaselineProxy  baselineProxy;

    /**
     * Workspace form: snapshot and baseline stay null, so getScp, getSHP and
     * createHistorySpecifier all take their workspace branch.
     */
    public ConfigurationProxy(ScmParserState state, ComponentProxy componentProxy, WorkspaceProxy workspaceProxy, ServiceHelperForScm serviceHelper) {
        super(state, serviceHelper);
        this.componentProxy  = componentProxy;
        this.workspaceProxy  = workspaceProxy;
        this.snapshotProxy   = null;
        this.baselineProxy   = null;
    }

    /**
     * Snapshot or baseline form: workspaceProxy stays null, so getWs returns null and the
     * checked-in property relies on baselineProxy.
     */
    public ConfigurationProxy(ScmParserState state, SnapshotProxy snapshotProxy, ComponentProxy componentProxy,
            BaselineProxy baselineProxy, ServiceHelperForScm serviceHelper) {
        super(state, serviceHelper);
        this.componentProxy  = componentProxy;
        this.workspaceProxy  = null;
        this.snapshotProxy   = snapshotProxy;
        this.baselineProxy   = baselineProxy;
    }

    @Override
    public IItem getItem() {
        // A configuration has no single backing item; its URL comes from the component instead, in
        // getMyUrlSegments.
        return null;
    }

    @Override
    ResourceProperties.PropertyValue getQName(ProxyPropertyHelper proxyPropertyHelper) {
        return PropertyValue.OSLC_SCM_CONFIGURATION;
    }

    @Override
    public ResourceProperties.PropertyValue getKind(ProxyPropertyHelper proxyPropertyHelper) {
        return PropertyValue.KIND_CONFIGURATION;
    }

    @Override
    protected Long computeLastModifiedTime() throws TeamRepositoryException {
        // No last-modified time is computed for a configuration.
        return null;
    }

    @Override
    public Object getThisProperty(PropertyName name, PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper)
            throws TeamRepositoryException {
        Object value=null;
        switch (name) {
        case DC_ID:
            // The path helper is given null; the id is built from the segments that
            // getMyUrlSegments computes from the component.
            value=getServiceRelativeUri(new ScmRestService2PathHelper(null));
            break;
        case DC_NAME:
            value = getName(proxyPropertyHelper);
            break;
        case JAZZ_SCM_CHECKED_IN:
            // A baseline context reports that baseline itself; otherwise the workspace's current
            // basis for this component is used, and with neither the value stays null.
            if (getBaselineProxy() != null) {
                value = getBaselineProxy().getProperties(request, proxyPropertyHelper);
            } else {
                IWorkspace workspace = getWs();
                if (workspace != null) {
                    value = getBasis(workspace, request, proxyPropertyHelper);
                }
            }
            break;
        case JAZZ_SCM_CHILD_LIST:
            value = getBaselines(request, proxyPropertyHelper);
            break;
        case JAZZ_SCM_CONTEXT:
            value = createContextProperty(request, proxyPropertyHelper);
            break;
        case JAZZ_SCM_HISTORY:
            // createHistorySpecifier returns null for a snapshot-only proxy, so computeHistory
            // gets a null specifier in that case.
            value = computeHistory(createHistorySpecifier(), this, request, proxyPropertyHelper, serviceHelper);
            break;
        case JAZZ_SCM_VERSION_HISTORY:
            // Version history is answered entirely by the component proxy.
            value = componentProxy.getProperties(request, proxyPropertyHelper);
            break;
        default:
            value = super.unsupportedPropertyRequest(name);
            break;
        }
        return value;
    }

    private PropertyResult getBasis(IWorkspace workspace, PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        // Reads the workspace's refresh result, looks up this component's entry and wraps its
        // basis baseline handle in a new BaselineProxy sharing this component proxy.
        WorkspaceRefreshResult refreshResult = RestServiceUtil.getWorkspaceRefreshResult(workspace, serviceHelper.getScmService());
        IComponentHandle ch = getComponentProxy().getComponent();
        ComponentInfo configurationInfo = refreshResult.getComponent(ch);
        IBaselineHandle blHandle = configurationInfo.getBasis();
        BaselineProxy baselineProxy = BaselineProxy.create(blHandle, getComponentProxy(), getServiceHelper());
        return baselineProxy.getProperties(request, proxyPropertyHelper);
    }

    private String getName(ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        return getComponentProxy().getName();
    }

    private List<PropertyResult> getBaselines(PropertyRequest nestedRequest, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        // First get the list of baseline handles in the history
        ServiceHistoryProvider sHP = getSHP();
        IScmService scmService = serviceHelper.getScmService();
        List<IBaselineHandle> bhList = scmService.getBaselinesInHistory(sHP, 512, null, null).getBaselines();
        // Turn into an array of handles
        int count = bhList.size();
        // The array is sized to the list, so toArray fills it in place.
        IBaselineHandle[] baselineHandles = bhList.toArray(new IBaselineHandle[count]);
        // Use array of handles to fetch the actual baseline items
        IItem[] baselineItems = fetchItems(serviceHelper, baselineHandles);
        // now copy over into result list
        List<PropertyResult> results = new ArrayList<PropertyResult>(count);
        for (IItem iItem : baselineItems) {
            BaselineProxy baselineProxy = BaselineProxy.create((IBaseline)iItem, componentProxy, serviceHelper);
            PropertyResult result = baselineProxy.getProperties(nestedRequest, proxyPropertyHelper);
            results.add(result);
        }
        return results;
    }

    /**
     * Prefers the workspace, then the snapshot; a proxy made from a baseline alone gets null here,
     * whereas getContext falls back to the baseline.
     */
    JazzProxy getContextProxy() {
        JazzProxy result = null;
        WorkspaceProxy workspaceProxy = getWorkspaceProxy();
        if (workspaceProxy != null) {
            result = workspaceProxy;
        } else {
            SnapshotProxy snapshotProxy = getSnapshotProxy();
            if (snapshotProxy != null) {
                result = snapshotProxy;
            }
        }
        return result;
    }

    private PropertyResult createContextProperty(PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        JazzProxy contextProxy = getContextProxy();
        // With no workspace or snapshot context the context property is simply null.
        return (contextProxy == null) ? null : contextProxy.getProperties(request, proxyPropertyHelper);
    }

    public IWorkspace getWs() {
        // Null in the snapshot/baseline form, which is what sends getThisProperty and
        // createHistorySpecifier to their baseline paths.
        return (workspaceProxy == null) ? null : workspaceProxy.getWs();
    }

    @Override
    public ComponentProxy getComponentProxy() {
        return componentProxy;
    }

    public WorkspaceProxy getWorkspaceProxy() {
        return workspaceProxy;
    }

    public SnapshotProxy getSnapshotProxy() {
        return snapshotProxy;
    }

    @Override
    public ServiceConfigurationProvider getScp() {
        // Baseline first, then workspace plus component; a snapshot-only proxy gets null.
        ServiceConfigurationProvider result = null;
        if (baselineProxy != null) {
            result = baselineProxy.getScp();
        } else if (workspaceProxy != null) {
            result = ServiceConfigurationProvider.FACTORY.create(workspaceProxy.getWs(), componentProxy.getComponent());
        }
        return result;
    }

    private ServiceHistoryProvider getSHP() {
        // Same preference as getScp: a baseline's own history, else the component's history in the
        // workspace, else null.
        ServiceHistoryProvider result = null;
        if (baselineProxy != null) {
            result = ServiceHistoryProvider.FACTORY.create(baselineProxy.getBaseline());
        } else if (workspaceProxy != null) {
            // Was not created from a baseline
            result = ServiceHistoryProvider.FACTORY.create(workspaceProxy.getWs(), componentProxy.getComponent());
        }
        return result;
    }

    @Override
    public BaselineProxy getBaselineProxy() {
        return baselineProxy;
    }

    @Override
    public HistorySpecifier createHistorySpecifier() throws TeamRepositoryException {
        // Workspace first here, unlike getScp. Example: a proxy made by create with a
        // BaselineProxy has getWs null and a baseline, so it gets a baseline specifier with the
        // baseline's configuration provider.
        HistorySpecifier result = null;
        // Use the workspace if there is one, otherwise the baseline
        IBaseline baseline = (baselineProxy == null) ? null : baselineProxy.getBaseline();
        if (getWs() != null) {
            result = new HistorySpecifier(getScp(), getWs(), componentProxy.getComponent(), null);
        } else if (baseline != null) {
            result = new HistorySpecifier(getScp(), baseline, componentProxy.getComponent(), null);
        }
        return result;
    }

    @Override
    public PropertyResult compare(IJazzProxy otherProxy, PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        // Comparing configurations is not supported and is reported under the label
        // "configuration".
        return super.reportUnsupportedCompareOperation("configuration");
    }

    /**
     * Create proxy in the context of a snapshot or baseline proxy.
     * @param contextProxy SnapshotProxy or BaselineProxy; other proxies are ignored
     * @param componentProxy ComponentProxy
     * @param serviceHelper service helper
     * @return result ConfigurationProxy
     */
    public static ConfigurationProxy create(JazzProxy contextProxy, ComponentProxy componentProxy, ServiceHelperForScm serviceHelper) {
        // Only one of the two casts can succeed; any other proxy type leaves both null, and such a
        // proxy later fails in getContext.
        SnapshotProxy snapshotProxy = (contextProxy instanceof SnapshotProxy) ? (SnapshotProxy) contextProxy : null;
        BaselineProxy baselineProxy = (contextProxy instanceof BaselineProxy) ? (BaselineProxy) contextProxy : null;
        // Parser state is passed as null in this factory path.
        return new ConfigurationProxy(null, snapshotProxy, componentProxy, baselineProxy, serviceHelper);
    }

    @Override
    public JazzProxy getContext() {
        // Order is workspace, snapshot, baseline; a proxy with none of the three is treated as a
        // broken invariant and throws.
        JazzProxy result = null;
        if (workspaceProxy != null) {
            result = workspaceProxy;
        } else if (snapshotProxy != null) {
            result = snapshotProxy;
        } else {
            if (baselineProxy == null) {
                throw new IllegalStateException("Configuration proxy has null workspace, snapshot and baseline");
            }
            result = baselineProxy;
        }
        return result;
    }

    /*
     * The configuration URL segments are computed from the component item.
     */
    @Override
    protected String getMyUrlSegments(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
        // The segments depend only on the component item, so the component proxy must be set
        // before any URL is built.
        ComponentProxy componentProxy = getComponentProxy();
        if (componentProxy == null) {
            throw new IllegalStateException("Configuration proxy has null component");
        }
        return pathHelper.computeUriPath(new IItemHandle[] {componentProxy.getItem()});
    }

    @Override
    protected Map<PropertyName, String> getName2PropertyMap() {
        // No property-name map is supplied for configurations.
        return null;
    }

    @Override
    protected Map<String, String> getCustomProperties() {
        // No custom properties are supplied for configurations.
        return null;
    }

}
