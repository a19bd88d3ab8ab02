/*
 * Models one change inside a change set as a REST proxy, identified by a versionable UUID, with
 * fixed kind and qualified-name values. Most property lookups go to the supplied
 * ProxyPropertyHelper. Delta and diff values are fetched through the helper on first request and
 * then cached on the proxy, with a flag so later requests skip the helper. Change infos sit in a
 * settable slot with its own set flag. Default fields require the parent context to be a
 * ChangeSetProxy, and comparison is reported as unsupported.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;

import java.util.Map;

public class ChangeProxy extends JazzProxy {

    /**
     * Supplies the URL segment and is fixed at construction.
     */
    private final UUID versionableUuid;
    private Object ChangeInfos;

    public ChangeProxy(ScmParserState psState, JazzProxy context, UUID versionableUuid,
        ServiceHelperForScm serviceHelper) {
        super(psState, context, serviceHelper);

        this.versionableUuid = versionableUuid;
    }

    @Override
    public IItem getItem() {
        return null;
    }

    @Override
    ResourceProperties.PropertyValue getQName(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) {
        return ResourceProperties.PropertyValue.JAZZ_SCM_CHANGE;
    }

    @Override
    public PropertyResult compare(IJazzProxy other, PropertyRequest requestedProps, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
        throws TeamRepositoryException {

        return super.reportUnsupportedCompareOperation("change");
    }

    @Override
    protected PropertyResult getProxyDefaultFields(PropertyRequest requestedProps, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
        throws TeamRepositoryException {

        // A change only has meaning inside a change set, so any other parent context fails fast
        // with IllegalStateException before the helper is consulted.
        if (!(context instanceof ChangeSetProxy)) {
            throw new IllegalStateException(
                "expected context to be a ChangeSetProxy, but it is a: " + context.getClass().getName()); //$NON-NLS-1$
        }
        // With no helper there is nothing to build defaults from, so an empty PropertyResult is
        // returned.
        if (proxyPropertyHelper != null) {
            return proxyPropertyHelper.getDefaultProperties(this, requestedProps);
        }

        return new PropertyResult();
    }

    public UUID getVersionableUuid() {
        return versionableUuid;
    }

    /**
     * Separate from the value so that a change info explicitly set to null still counts as set.
     */
    private boolean isSetChangeInfos = false;
    private String diff;

    public Object getChangeInfos() {
        return ChangeInfos;
    }

    public void setChangeInfos(Object ChangeInfos) {
        this.isSetChangeInfos = true;
        this.ChangeInfos = ChangeInfos;
    }

    public boolean isSetChangeInfos() {
        return this.isSetChangeInfos;
    }

    /**
     * Tracks whether a diff was stored; a null diff still sets it, so a null result is cached
     * rather than fetched again.
     */
    private boolean isSetDiff = false;

    public String getDiff() {
        return this.diff;
    }

    public void setDiff(String diff) {
        this.diff = diff;
        isSetDiff = true;
    }

    public boolean isSetDiff() {
        return isSetDiff;
    }

    @Override
    protected String getMyUrlSegments(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
        // Yields "id/" followed by the versionable UUID's string form.
        return "id/" + getVersionableUuid(); //$NON-NLS-1$
    }

    @Override
    protected ResourceProperties.PropertyValue getKind(IScmRestService2.ProxyPropertyHelper propertyHelper) {
        return ResourceProperties.PropertyValue.KIND_CHANGE;
    }

    @Override
    protected Map<ResourceProperties.PropertyName, String> getName2PropertyMap() {
        return null;
    }

    @Override
    protected Map<String, String> getCustomProperties() {
        // no defaults yet
        return null;
    }

    @Override
    protected Object getThisProperty(ResourceProperties.PropertyName prop, PropertyRequest requestedProps,
        IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {

        // expensive, compute on first use and cache

        if (ResourceProperties.PropertyName.OSLC_SCM_DELTA.equals(prop)
            || ResourceProperties.PropertyName.JAZZ_SCM_DIFF_IF_CHANGE_IS_MODIFY.equals(prop)) {

            // Both delta and diff properties share this one cached value, so after either is
            // fetched, a request for the other returns the same string.
            if (isSetDiff) {
                return getDiff();
            }

            // The helper must return a String for these properties, or the cast throws
            // ClassCastException and nothing is cached.
            String diff = (String) proxyPropertyHelper.getThisProperty(this, prop, requestedProps);
            setDiff(diff);

            return diff;
        }

        //
        // let proxyPropertyHelper deal with other requests
        //
        return proxyPropertyHelper.getThisProperty(this, prop, requestedProps);
    }

}
