/*
 * Exposes one SCM baseline as a REST proxy resource that answers property requests and
 * comparisons. The factory methods fetch the baseline (and its component, when no component proxy
 * is given) through the service helper, then build the proxy; the parser state and snapshot proxy
 * stay null unless a factory supplies them. getThisProperty maps requested names to baseline
 * fields and hands version history to the component proxy. The static name map is passed to the
 * superclass through getName2PropertyMap. compare asks the SCM service for a sync report between
 * two baselines and turns it into a property result.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ProxyPropertyHelper;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;

import java.util.HashMap;
import java.util.Map;

public class BaselineProxy extends JazzProxy
{
	private final IBaseline baseline;

	private final ComponentProxy componentProxy;

	/**
	 * Filled once by the static initializer when the class loads, and shared by every instance;
	 * nothing in this class changes it afterwards.
	 */
	private static final Map<PropertyName, String> requestName2EObjectPropertyName = new HashMap<PropertyName, String>();
	
	public BaselineProxy(final ScmParserState state, final SnapshotProxy snapshotProxy, final IBaseline baseline,
			final ComponentProxy componentProxy, final ServiceHelperForScm serviceHelper)
	{
		super(state, snapshotProxy, serviceHelper);
		this.baseline = baseline;
		this.componentProxy = componentProxy;
	}
	
	@Override
	public IItem getItem(){
		return getBaseline();
	}

	@Override
	PropertyValue getQName(final ProxyPropertyHelper proxyPropertyHelper)
	{
		return PropertyValue.OSLC_SCM_BASELINE;
	}

	@Override
	public BaselineProxy getBaselineProxy()
	{
		return this;
	}

	public IBaseline getBaseline()
	{
		return baseline;
	}

	@Override
	public ServiceConfigurationProvider getScp()
	{
		// Builds a new configuration provider for this baseline on each call instead of caching
		// one, so createHistorySpecifier gets a fresh provider every time.
		return ServiceConfigurationProvider.FACTORY.create(baseline);
	}

	@Override
	public ComponentProxy getComponentProxy()
	{
		return componentProxy;
	}

	@Override
	protected PropertyRequest getDefaultPropertyRequest()
	{
		// Asks only for version history by default, which getThisProperty answers through the
		// component proxy.
		return propertyRequest(PropertyName.JAZZ_SCM_VERSION_HISTORY);
	}

	@Override
	public RestServiceUtil.HistorySpecifier createHistorySpecifier() throws TeamRepositoryException
	{
		final ServiceConfigurationProvider scp = getScp();
		return new RestServiceUtil.HistorySpecifier(scp, baseline);
	}

	public static BaselineProxy create(final ScmParserState state, final IBaselineHandle baselineHandle, final ServiceHelperForScm serviceHelper) throws TeamRepositoryException
	{
		// fetchItem turns the handle into the full item; the cast assumes the handle refers to a
		// baseline.
		final IBaseline baseline = (IBaseline) fetchItem(serviceHelper, baselineHandle);
		// The baseline holds only a component handle, so the component is fetched as well before a
		// component proxy can be built from it.
		final IComponent component = (IComponent) fetchItem(serviceHelper, baseline.getComponent());
		final ComponentProxy componentProxy = ComponentProxy.create(component, serviceHelper);
		// Created without a snapshot proxy, so this baseline has no snapshot context.
		return new BaselineProxy(state, null, baseline, componentProxy, serviceHelper);
	}

	public static BaselineProxy create(final IBaseline baseline, final ComponentProxy componentProxy, final ServiceHelperForScm serviceHelper)
	{
		return new BaselineProxy(null, null, baseline, componentProxy, serviceHelper);
	}

	public static BaselineProxy create(final IBaselineHandle baselineHandle, final ComponentProxy componentProxy, final ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException
	{
		final IBaseline baseline = (IBaseline) fetchItem(serviceHelper, baselineHandle);
		return create(baseline, componentProxy, serviceHelper);
	}

	public static BaselineProxy create(final SnapshotProxy snapshotProxy, final IBaseline baseline, final ServiceHelperForScm serviceHelper) throws TeamRepositoryException
	{
		// The component proxy is taken from the snapshot proxy for this baseline instead of being
		// built here.
		return new BaselineProxy(null, snapshotProxy, baseline, snapshotProxy.getComponentProxy(baseline), serviceHelper);
	}

	@Override
	public PropertyValue getKind(ProxyPropertyHelper proxyPropertyHelper)
	{
		return PropertyValue.KIND_BASELINE;
	}

	@Override
	protected Map<PropertyName, String> getName2PropertyMap()
	{
		return requestName2EObjectPropertyName;
	}

	@Override
	protected Map<String, String> getCustomProperties()
	{
		// Casts to the internal Baseline implementation because the interface does not expose the
		// custom property map.
		return ((Baseline) getBaseline()).getProperties();
	}

	@Override
	public Object getThisProperty(final PropertyName name, final PropertyRequest request, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException
	{
		Object value = null;
		switch (name)
		{
			case DC_CREATED:
				// Creation time is given as epoch milliseconds through Date.getTime.
				value = baseline.getCreationDate().getTime();
				break;
			case DC_CREATOR:
				value = foafPerson(getBaseline().getCreator());
				break;
			case DC_DESCRIPTION:
				value = getBaseline().getComment();
				break;
			case DC_TITLE:
				// The title is the baseline's numeric id written as text; for example, id 3
				// becomes "3".
				value = String.valueOf(baseline.getId());
				break;
			case JAZZ_SCM_CREATOR:
				value = getContributorProperties(getBaseline().getCreator(), request, proxyPropertyHelper);
				break;
			case JAZZ_SCM_VERSION_HISTORY:
				value = componentProxy.getProperties(request, proxyPropertyHelper);
				break;
			default:
				// Any other property name goes to the superclass's unsupported-property handling.
				value = super.unsupportedPropertyRequest(name);
				break;
		}
		return value;
	}

	@Override
	public PropertyResult compare(IJazzProxy genericProxy,
			PropertyRequest propertyRequest,
			ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// The cast requires the other proxy to be a BaselineProxy as well; any other proxy type
		// throws ClassCastException.
		BaselineProxy other = (BaselineProxy) genericProxy;
		IBaseline resourceBaseline = getBaseline();
		IBaseline otherBaseline = other.getBaseline();
		// Compares this baseline with the other one; the resulting sync report, not the baselines,
		// is what gets converted into the result.
		IChangeHistorySyncReport compareReport = this.serviceHelper.getScmService().compareBaselines(resourceBaseline, otherBaseline,
				null, null);
		return ProxyUtils.createResult(this,compareReport,propertyRequest,proxyPropertyHelper,this.serviceHelper );
	}
	
	@Override
	protected PropertyRequest getTypeSpecificDefaultPropertiesRequest() throws TeamRepositoryException {
		// Returns an empty request, so this type adds no default properties of its own.
		return new PropertyRequest();
	}

	static {
		// Maps REST property names to the baseline model's property names.
		requestName2EObjectPropertyName.put(PropertyName.DC_NAME, IBaseline.NAME_PROPERTY);
		requestName2EObjectPropertyName.put(PropertyName.DC_DESCRIPTION, IBaseline.COMMENT_PROPERTY);
	}
}
