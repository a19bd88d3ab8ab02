/*
 * Wraps a baseline set (a snapshot) as a REST property proxy and answers property requests by
 * name, using either the wrapped item or proxies for its baselines and components. The baseline
 * and component proxies are built lazily from the set's baselines on first use. They are kept in
 * one cached field, so component lookups and the child-list and sub-baseline properties all share
 * the same lists. Name and description requests map to item property names through a static table,
 * and names the switch does not handle go to the parent's unsupported-property handler. Comparing
 * two snapshots asks the SCM service for a report and turns it into a property result.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotProxy extends JazzProxy {
    private final IBaselineSet baselineSet;
    /**
     * Null until the first baseline or component lookup fills it, then reused for the life of this
     * proxy.
     */
    private JazzProxy.BaselinesAndComponents baselinesAndComponents;
    /**
     * Shared by every instance and filled once in the static block, so each snapshot proxy maps
     * names the same way.
     */
    private static final Map<ResourceProperties.PropertyName, String> requestName2EObjectPropertyName;

    static {
        requestName2EObjectPropertyName = new HashMap<ResourceProperties.PropertyName, String>();
        requestName2EObjectPropertyName.put(ResourceProperties.PropertyName.DC_NAME, IBaselineSet.NAME_PROPERTY);
        requestName2EObjectPropertyName.put(ResourceProperties.PropertyName.DC_DESCRIPTION, IBaselineSet.COMMENT_PROPERTY);
    }

    public SnapshotProxy(ScmParserState pparserState,
                         IBaselineSet pbaselineSet,
                         ServiceHelperForScm pservicehelper) {
        super(pparserState, pservicehelper);
        baselineSet = pbaselineSet;
    }

    public IBaselineSet getBaselineSet() {
        return baselineSet;
    }

    public IItem getItem() {
        return getBaselineSet();
    }

    ResourceProperties.PropertyValue getQName(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) {
        return ResourceProperties.PropertyValue.JAZZ_SCM_BASELINE_SET;
    }

    private List<BaselineProxy> getBaselineProxies() throws TeamRepositoryException {
        initializeBaselinesAndComponents();
        return baselinesAndComponents.baselineProxies;
    }

    private List<ComponentProxy> getComponentProxies() throws TeamRepositoryException {
        initializeBaselinesAndComponents();
        return baselinesAndComponents.componentProxies;
    }

    /**
     * Produces one result per proxy, in array order, each answering the same nested request; an
     * empty array gives an empty list.
     */
    List<PropertyResult> getBaselineProxiesWithProperties(BaselineProxy[] baselineProxies,
                                                                 PropertyRequest nestedRequest,
                                                                 IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        List<PropertyResult> results = new ArrayList<PropertyResult>(baselineProxies.length);
        for (BaselineProxy baselineProxy : baselineProxies) {
            PropertyResult result = baselineProxy.getProperties(nestedRequest, proxyPropertyHelper);
            results.add(result);
        }
        return results;
    }

    /**
     * Once a non-null result is stored, later calls return at once, so the parent's computation
     * over the set's baselines runs only on first use.
     */
    private void initializeBaselinesAndComponents() throws TeamRepositoryException {
        if (baselinesAndComponents != null) {
            return;
        }
        baselinesAndComponents = super.computeBaselineAndComponentProxies(baselineSet.getBaselines());
    }

    /**
     * Scans the cached baseline proxies in order and returns the first one whose component is the
     * same item reference as the given component's; it returns null when the snapshot has no
     * baseline for that component.
     */
    public BaselineProxy getBaselineProxy(final ComponentProxy componentProxy) throws TeamRepositoryException {
        BaselineProxy result = null;
        IComponent component = componentProxy.getComponent();
        List<BaselineProxy> baselines = this.getBaselineProxies();
        for (BaselineProxy baselineProxy : baselines) {
            if ( ItemUtil.equivItemRef(baselineProxy.getComponentProxy().getComponent(), component)) {
                result = baselineProxy;
                break;
            }
        }
        return result;
    }

    /**
     * Mirrors the baseline lookup: it matches the baseline's component handle against each cached
     * component proxy by item reference, so a handle and a full component of the same item match.
     * It returns null when nothing matches.
     */
    public ComponentProxy getComponentProxy(final IBaseline abaseline) throws TeamRepositoryException {
        ComponentProxy result = null;
        IComponentHandle desiredComponentHandle = abaseline.getComponent();
        List<ComponentProxy> components = this.getComponentProxies();
        for (ComponentProxy componentProxy : components) {
            if ( ItemUtil.equivItemRef(componentProxy.getComponent(), desiredComponentHandle)) {
                result = componentProxy;
                break;
            }
        }
        return result;
    }

     public ResourceProperties.PropertyValue getKind(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) {
        return ResourceProperties.PropertyValue.KIND_BASELINE_SET;
    }

    protected Map<ResourceProperties.PropertyName, String> getName2PropertyMap() {
        return requestName2EObjectPropertyName;
    }

    /**
     * Requires the wrapped set to be the internal BaselineSet implementation, since the cast
     * throws ClassCastException otherwise.
     */
    protected Map<String, String> getCustomProperties() {
        return ((BaselineSet)getBaselineSet()).getProperties();
    }

    /**
     * Dispatches one property name to the code that computes it; the value is a raw item field, a
     * nested result or a list of nested results, depending on the name.
     */
    public Object getThisProperty(ResourceProperties.PropertyName name, PropertyRequest request,
                                  IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        Object value = null;
        switch (name) {
            case DC_CREATED:
                value = getBaselineSet().getCreationDate();
                break;
            case JAZZ_SCM_CHILD_LIST:
                // The child list is built from the cached baseline proxies, so it holds the same
                // entries as the sub-baseline property.
                value = getProperties(this.getBaselineProxies(), request, proxyPropertyHelper);
                break;
            case JAZZ_SCM_CREATOR:
                value = super.getContributorProperties(getBaselineSet().getCreator(), request, proxyPropertyHelper);
                break;
            case JAZZ_SCM_OWNER:
                // A new workspace proxy is made for the owner on every request for this property
                // and answers the caller's nested request.
                WorkspaceProxy workspaceproxy =
                        WorkspaceProxy.create(baselineSet.getOwner(), serviceHelper);
                value = workspaceproxy.getProperties(request, proxyPropertyHelper);
                break;
            case OSLC_SCM_BUILD:
                value = getOslcScmBuild(request, proxyPropertyHelper);
                break;
            case OSLC_SCM_CHANGESET:
                value = this.getOslcScmChangesets(request, proxyPropertyHelper);
                break;
            case OSLC_SCM_STREAM:
                value = getOslcScmStream(request, proxyPropertyHelper);
                break;
            case OSLC_SCM_SUB_BASELINE:
                value = getOslcScmSubBaselines(request, proxyPropertyHelper);
                break;
            // Member requests deliberately return the same list as sub-baseline requests.
            case RDFS_MEMBER:
                value = getOslcScmSubBaselines(request, proxyPropertyHelper);
                break;

           // Every name without a case here, including name and description, ends up in the
           // parent's unsupported handler.
           default:
               value = super.unsupportedPropertyRequest(name);
               break;
        }
        return value;
   }

    public Date getDcCreated() {
        return baselineSet.getCreationDate();
    }

    public PropertyResult compare(IJazzProxy genericProxy, PropertyRequest propertyRequest,
                                  IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        // The other proxy must also be a SnapshotProxy, or the cast throws ClassCastException
        // before any service call is made.
        SnapshotProxy other = (SnapshotProxy)genericProxy;
        IBaselineSet resourceSnaphot = getBaselineSet();
        IBaselineSet otherSnapshot = other.getBaselineSet();
        // This snapshot is passed first and the other second, so the report's direction depends on
        // which proxy compare is called on.
        IChangeHistorySyncReport compareReport = serviceHelper.getScmService().compareBaselineSets(resourceSnaphot, otherSnapshot, new IComponentHandle[0], null);
        return ProxyUtils.createResult(this, compareReport, propertyRequest, proxyPropertyHelper, serviceHelper);
    }

    /**
     * These three names are requested by default when a caller asks for a snapshot without naming
     * any properties.
     */
    protected PropertyRequest getTypeSpecificDefaultPropertiesRequest() {
        return propertyRequest(
                ResourceProperties.PropertyName.OSLC_SCM_BUILD,
                ResourceProperties.PropertyName.OSLC_SCM_STREAM,

                ResourceProperties.PropertyName.OSLC_SCM_SUB_BASELINE);
     }

    private PropertyResult getOslcScmBuild(PropertyRequest nestedRequest,
                                           IScmRestService2.ProxyPropertyHelper pph) {
        return null;
    }

    private PropertyResult getOslcScmStream(PropertyRequest nestedRequest,
                                            IScmRestService2.ProxyPropertyHelper pph) {
        return null;
    }

    /**
     * Shared by the sub-baseline and member properties, and it builds the proxy cache if no
     * earlier lookup has done so.
     */
    private List<PropertyResult> getOslcScmSubBaselines(PropertyRequest nestedRequest,
                                                     IScmRestService2.ProxyPropertyHelper pph) throws TeamRepositoryException  {
        // The nested request is passed on to each baseline proxy.
        return this.getProperties(getBaselineProxies(),nestedRequest,pph);
    }

    private List<PropertyResult> getOslcScmChangesets(PropertyRequest nestedRequest, IScmRestService2.ProxyPropertyHelper pph) {
        return null;
    }


}
