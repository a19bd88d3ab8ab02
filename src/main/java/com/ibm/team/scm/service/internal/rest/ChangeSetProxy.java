/*
 * Wraps one change set as a REST proxy that answers property requests. getThisProperty sends each
 * requested property name to a compute method, and most of these read either the change set itself
 * or a ChangeSetPlusDTO that is fetched on first need and then cached in a field. The surrounding
 * context proxy decides where the change set is viewed from, and getWs, getBaselineProxy, getScp
 * and getContextHandle all derive from it, preferring a workspace over a baseline. Per-change
 * results come from a VersionableProxy built for each change's relevant state, with this proxy as
 * its context.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ProxyPropertyHelper;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;
import com.ibm.team.scm.common.internal.rest.dto.ReasonDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.OslcLinkDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a ChangeSet
 *
 */
public class ChangeSetProxy extends JazzProxy {

    /**
     * The wrapped item; getCustomProperties casts it to ChangeSet, so it must be that
     * implementation for custom properties to work.
     */
    private final IChangeSet changeSet;
    /**
     * Not final because getChangeSetPlusDTO fills it in when the constructor received null, and
     * afterwards the same DTO is reused.
     */
    private ChangeSetPlusDTO changeSetPlusDTO;
    /**
     * Supplies the component for getComponent and getScp and selects the baseline inside a
     * snapshot context, so those calls need it to be non-null.
     */
    final private ComponentProxy componentProxy;

    /**
     * The state may be null, as create passes.
     */
    public ChangeSetProxy(ScmParserState state, JazzProxy context, IChangeSet changeSet,
            ChangeSetPlusDTO changeSetPlusDTO, ComponentProxy componentProxy, ServiceHelperForScm serviceHelper) {
        super(state, context, serviceHelper);
        this.changeSet = changeSet;
        this.changeSetPlusDTO = changeSetPlusDTO;
        this.componentProxy = componentProxy;
    }

    /**
     * Only snapshot and baseline contexts yield a baseline; a null, workspace or configuration
     * context gives null, and callers such as getScp then fall back or return null.
     */
    @Override
    public BaselineProxy getBaselineProxy() throws TeamRepositoryException {
        // If the context is a snapshot, then however deep it goes down to find a baseline, then that is the base for
        // the changeset, otherwise we have a
        // workspace or configuration context and we use that e.g. for getScp() or the id
        if (context == null) {
            return null;
        } else if (context instanceof SnapshotProxy) {  // Parent Snapshot
            SnapshotProxy snapshotProxy = (SnapshotProxy) context;
            // The snapshot is asked for the baseline matching this change set's component, since
            // one snapshot can span several components.
            return snapshotProxy.getBaselineProxy(componentProxy);
        } else if (context instanceof BaselineProxy) {
            // A baseline context is not returned itself; its own getBaselineProxy result is used.
            return ((BaselineProxy) context).getBaselineProxy();
        } else {                                        // Workspace or Configuration has the baseline
            return null;
        }
    }

    public IComponent getComponent() {
        return componentProxy.getComponent();
    }

    @Override
    public PropertyValue getKind(ProxyPropertyHelper proxyPropertyHelper) {
        return PropertyValue.KIND_CHANGE_SET;
    }

    /**
     * Maps request property names to change set property names for the base class; only
     * DC_DESCRIPTION is mapped, so a requested description is read from the change set's comment.
     */
    private static final Map<PropertyName, String> requestName2EObjectPropertyName = new HashMap<>();

    static {

        requestName2EObjectPropertyName.put(PropertyName.DC_DESCRIPTION, IChangeSet.COMMENT_PROPERTY);

    }

    @Override
    protected Map<PropertyName, String> getName2PropertyMap() {
        return requestName2EObjectPropertyName;
    }

    @Override
    protected Map<String, String> getCustomProperties() {
        // A change set that is not a ChangeSet instance would fail here with ClassCastException.
        return ((ChangeSet) changeSet).getProperties();
    }

    /**
     * Each listed name has its own computation, and any other name goes to
     * unsupportedPropertyRequest. JAZZ_SCM_CREATOR and DC_CREATOR both read the author, the first
     * as nested contributor properties for the request and the second as a foaf person, while
     * DC_CONTRIBUTOR reads the last modifier.
     */
    @Override
    public Object getThisProperty(PropertyName name, PropertyRequest request,
            ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {

        Object value = null;
        switch (name) {
        case JAZZ_SCM_CHANGES:
            value = computeJazzScmChanges(request, proxyPropertyHelper);
            break;

        case JAZZ_SCM_CONTEXT:
            value = computeContext(request, proxyPropertyHelper);
            break;

        case JAZZ_SCM_CREATOR:
            value = getContributorProperties(changeSet.getAuthor(), request, proxyPropertyHelper);
            break;

        case JAZZ_SCM_RELATED_ARTIFACTS:
            value = computeRelatedArtifacts(request, proxyPropertyHelper);
            break;

        case JAZZ_SCM_REASONS:
            value = computeJazzScmReasons();
            break;

        case OSLC_SCM_CHANGE:
            value = computeOslcScmChange(request, proxyPropertyHelper);
            break;

        case OSLC_SCM_STATUS:
            // A change set still open for changes reports "Active"; a closed one reports
            // "Complete".
            value = changeSet.isActive() ? "Active" : "Complete";
            break;

        case DC_CONTRIBUTOR:
            value = foafPerson(changeSet.getModifiedBy());
            break;

        case DC_CREATOR:
            value = foafPerson(changeSet.getAuthor());
            break;

        default:
            value = super.unsupportedPropertyRequest(name);
            break;
        }
        return value;
    }

    /**
     * Returns null when getContextProxy gives no context, for example when the change set sits in
     * a component context, so no context properties are produced.
     */
    private PropertyResult computeContext(PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper)
            throws TeamRepositoryException {
        PropertyResult result = null;
        JazzProxy contextProxy = getContextProxy();
        if (contextProxy != null) {
            result = contextProxy.getProperties(request, proxyPropertyHelper);
        }
        return result;
    }

    /**
     * A component context yields null, a configuration context is replaced by the configuration's
     * own context proxy so the client receives an id it can resolve, and any other context is
     * returned unchanged.
     */
    public JazzProxy getContextProxy() throws TeamRepositoryException {
        JazzProxy contextProxy = getContext();

        if (contextProxy instanceof ComponentProxy) {
            return null;
        }

        if (contextProxy instanceof ConfigurationProxy) {
            ConfigurationProxy configurationProxy = (ConfigurationProxy) contextProxy;
            // If there is Configuration context then we treat as the context a snapshot. This allows
            // us to get back a ContextProxy which can be pushed out to the client as an id which
            // can be used to access the metadata for the configuration
            contextProxy = configurationProxy.getContextProxy();
        }

        if (contextProxy instanceof WorkspaceProxy) {
            // Workspace context is used as is
        } else if (contextProxy instanceof SnapshotProxy) {
            // Snapshot context is used as is
        }

        return contextProxy;
    }

    /**
     * Builds one result per OSLC link in the cached DTO, in link order, mapping target comment to
     * title, target URI to resource, link type to type id, content type to MIME type and extra
     * info to description; no links give an empty list.
     */
    private List<PropertyResult> computeRelatedArtifacts(PropertyRequest nestedRequest,
            ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        ChangeSetPlusDTO localDTO = getChangeSetPlusDTO();
        List<OslcLinkDTO> oslcLinkDTOs = localDTO.getOslcLinks();
        List<PropertyResult> results = new ArrayList<>(oslcLinkDTOs.size());
        for (OslcLinkDTO linkDTO : oslcLinkDTOs) {
            PropertyResult r = new PropertyResult();
            addResult(r, PropertyName.DC_TITLE, linkDTO.getTargetComment());
            addResult(r, PropertyName.RDF_RESOURCE, linkDTO.getTargetUri());
            addResult(r, PropertyName.JAZZ_SCM_TYPE_ID, linkDTO.getLinkTypeId());
            addResult(r, PropertyName.OSLC_SCM_MIME_TYPE, linkDTO.getTargetContentType());
            addResult(r, PropertyName.DC_DESCRIPTION, linkDTO.getTargetExtraInfo());
            results.add(r);
        }
        return results;
    }

    /**
     * Each change becomes the OSLC properties of its relevant versionable state plus a change
     * type, so the result list has one entry per change in the change set's order.
     */
    private List<PropertyResult> computeOslcScmChange(PropertyRequest nestedRequest,
            ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        List<? extends IChange> changeSetChanges = changeSet.changes();
        int numberOfChanges = changeSetChanges.size();
        List<PropertyResult> results = new ArrayList<>(numberOfChanges);
        for (IChange change : changeSetChanges) {
            int kind = change.kind();
            // The kind is a bit set, so only the delete bit is tested: a kind holding DELETE
            // together with other bits gives (kind & DELETE) == DELETE and counts as a delete,
            // while any kind without that bit counts as add or replace.
            boolean isDelete = (kind & IChange.DELETE) == IChange.DELETE; // just the delete bit
            IVersionableHandle relevantStateHandle = computeRelevantState(isDelete, change);
            VersionableProxy relevanteVersionable = VersionableProxy.create(relevantStateHandle, this, serviceHelper);
            PropertyResult result = relevanteVersionable.getOslcScmProperties(nestedRequest, proxyPropertyHelper);
            addResult(result, PropertyName.OSLC_SCM_CHANGE_TYPE, kindToOslcScmChangeType(isDelete));
            results.add(result);
        }
        return results;
    }

    /**
     * Only two outcomes exist: a delete maps to "Remove" and every other kind maps to
     * "Add/Replace".
     */
    private String kindToOslcScmChangeType(boolean isDelete) {
        String result;

        if (isDelete) {
            result = "Remove";
        } else {
            // Add or Replace
            result = "Add/Replace";
        }
        return result;
    }

    /**
     * A delete is described by the state before the change and every other kind by the state after
     * it, matching the change type reported alongside.
     */
    private IVersionableHandle computeRelevantState(boolean isDelete, IChange change) {
        IVersionableHandle result;

        if (isDelete) {
            result = change.beforeState();
        } else {
            result = change.afterState();
        }

        return result;
    }

    /**
     * Reasons come from the change set DTO nested in the cached plus DTO; each label becomes a
     * title and each location a resource, and no reasons give an empty list.
     */
    private List<PropertyResult> computeJazzScmReasons() throws TeamRepositoryException {
        ChangeSetPlusDTO localDTO = getChangeSetPlusDTO();
        List<ReasonDTO> reasons = localDTO.getChangeSetDTO().getReasons();
        List<PropertyResult> results = new ArrayList<>(reasons.size());
        for (ReasonDTO reasonDTO : reasons) {
            PropertyResult r = new PropertyResult();
            addResult(r, PropertyName.DC_TITLE, reasonDTO.getLabel());
            addResult(r, PropertyName.RDF_RESOURCE, reasonDTO.getLocation());
            results.add(r);
        }
        return results;
    }

    /**
     * Fetches once for a single-item array and takes the first result, then keeps it so later
     * reason and link requests reuse the same DTO.
     */
    private ChangeSetPlusDTO getChangeSetPlusDTO() throws TeamRepositoryException {
        if (changeSetPlusDTO == null) {
            changeSetPlusDTO = RestServiceUtil.getChangeSetPlusDTOs(new IItem[] { changeSet }, null, false,
                    serviceHelper).get(0);
        }
        return changeSetPlusDTO;
    }

    /**
     * Hands the whole request back to the helper with this proxy and a null name; without a helper
     * the property is null.
     */
    private Object computeJazzScmChanges(PropertyRequest propertyRequest,
            ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        Object result = null;
        if (proxyPropertyHelper != null) {
            result = proxyPropertyHelper.getThisProperty(this, null, propertyRequest);
        }
        return result;
    }

    @Override
    protected Long computeLastModifiedTime(ProxyPropertyHelper pph) throws TeamRepositoryException {
        // Milliseconds since the epoch, taken from the change set's last change date.
        return changeSet.getLastChangeDate().getTime();
    }

    /**
     * A workspace context builds a provider from the workspace and this change set's component;
     * otherwise the baseline's provider is used, and with neither the result is null.
     */
    @Override
    public ServiceConfigurationProvider getScp() throws TeamRepositoryException {
        ServiceConfigurationProvider result = null;
        if (getWs() != null) {
            result = ServiceConfigurationProvider.FACTORY.create(getWs(), componentProxy.getComponent());
        } else {
            BaselineProxy baselineProxy = getBaselineProxy();
            if (baselineProxy != null) {
                result = baselineProxy.getScp();
            }
        }
        return result;
    }

    /**
     * Only a context that is directly a WorkspaceProxy counts here; unlike getContextProxy, a
     * configuration context is not unwrapped, so it gives null.
     */
    public IWorkspace getWs() {
        IWorkspace result = null;
        if (context != null) {
            if (context instanceof WorkspaceProxy) {
                WorkspaceProxy workspaceProxy = (WorkspaceProxy) context;
                result = workspaceProxy.getWs();
            }
        }
        return result;
    }

    public IChangeSet getChangeSet() {
        return changeSet;
    }

    @Override
    public IItem getItem() {
        return getChangeSet();
    }

    @Override
    PropertyValue getQName(ProxyPropertyHelper proxyPropertyHelper) {
        // Return the qname for this kind of TeamItem
        return PropertyValue.OSLC_SCM_CHANGE_SET;
    }

    /**
     * Prefers the workspace, then the baseline item, and returns null when the context provides
     * neither.
     */
    public IContextHandle getContextHandle() throws TeamRepositoryException {
        IWorkspace workspace = getWs();
        BaselineProxy baselineProxy = getBaselineProxy();
        return workspace != null ? workspace
                : (baselineProxy != null ? baselineProxy.getBaseline() : null);
    }

    /**
     * Comparing change sets is always reported as unsupported.
     */
    @Override
    public PropertyResult compare(IJazzProxy other, PropertyRequest propertyRequest,
            ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        return super.reportUnsupportedCompareOperation("change set");
    }

    /**
     * Uses the configuration proxy both as context and as the source of the component proxy, so it
     * must not be null; the parser state is left null.
     */
    static public ChangeSetProxy create(IChangeSet changeSet, ChangeSetPlusDTO changeSetPlusDTO,
            ConfigurationProxy configurationProxy, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
        return new ChangeSetProxy(null, configurationProxy, changeSet, changeSetPlusDTO,
                configurationProxy.getComponentProxy(), serviceHelper);
    }

}
