/*
 * Wraps one contributor item so the SCM REST layer can answer property queries about it. A proxy
 * is built from an already fetched contributor, or from a handle that is first resolved through
 * fetchItem. Both paths end in the package-private constructor. Property requests are answered in
 * three ways: the display name through the name map handed to the base class, user id and email
 * address in getThisProperty, and all other names as unsupported. Comparison is refused.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ProxyPropertyHelper;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * REST proxy for an IContributor
 * 
 */
public class ContributorProxy extends JazzProxy {
    /**
     * The contributor that every property answer and the URL are read from. It is set once, in the
     * constructor.
     */
    private final IContributor contributor;

    /**
     * Maps request property names to the contributor's model property names. Only DC_NAME is
     * mapped. The map is shared by all instances and filled once by the static block.
     */
    private static final Map<PropertyName, String> requestName2EObjectPropertyName = new HashMap<PropertyName, String>();
    static {
        requestName2EObjectPropertyName.put(PropertyName.DC_NAME, IContributor.NAME_PROPERTY);
    }

    ContributorProxy(IContributor contributor, ServiceHelperForScm serviceHelper) {
        super(null, serviceHelper);
        this.contributor = contributor;
    }

    @Override
    public IItem getItem() {
        return contributor;
    }
    
    @Override
    ResourceProperties.PropertyValue getQName(ProxyPropertyHelper proxyPropertyHelper) {
        return ResourceProperties.PropertyValue.JAZZ_SCM_CONTRIBUTOR;
    }
    

    @Override
    public PropertyValue getKind(ProxyPropertyHelper proxyPropertyHelper) {
        return ResourceProperties.PropertyValue.KIND_CONTRIBUTOR;
    }

    @Override
    protected Map<PropertyName, String> getName2PropertyMap() {
        return requestName2EObjectPropertyName;
    }

    @Override
    protected Map<String, String> getCustomProperties() {
        // No custom properties are supplied, so null is returned instead of a map.
        return null;
    }

    @Override
    public Object getThisProperty(PropertyName propertyName, PropertyRequest projectionDef, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        Object value = null;
        // Only the user id and email address are read here. Any other name falls to the default
        // branch, whose result is returned as the value.
        switch (propertyName) {
        case JAZZ_SCM_USER_ID:
            value = contributor.getUserId();
            break;
        case JAZZ_SCM_EMAIL_ADDR:
            value = contributor.getEmailAddress();
            break;
        default:
            value = super.unsupportedPropertyRequest(propertyName);
        }

        return value;
    }

    public static ContributorProxy create(IContributor owner, ServiceHelperForScm serviceHelper) {
        return new ContributorProxy(owner, serviceHelper);
    }
    
    @Override
    public PropertyResult compare(IJazzProxy other, PropertyRequest propDef, ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        return super.reportUnsupportedCompareOperation("contributor "); //$NON-NLS-1$
    }

    public static ContributorProxy create(IContributorHandle contributorHandle, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
        // The cast assumes the fetched item is a full contributor. A TeamRepositoryException from
        // the fetch passes straight to the caller.
        IContributor contributor = (IContributor) fetchItem(serviceHelper, contributorHandle);
        return create(contributor, serviceHelper);
    }
    
    @Override
    protected String getMyUrlSegments(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
        // The URL segment is the repository location string of the contributor returned by
        // getItem.
        return Location.itemLocation(getItem(), null).toString();
    }
}
