package com.ibm.team.scm.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.dto.IUnknownScope;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ProxyPropertyHelper;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyRequest.RecurseOption;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.RequestType;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.HistoryPlusDTO;
import com.ibm.team.scm.common.location.SCMLocationUtil;
import com.ibm.team.scm.service.internal.Messages;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class JazzProxy implements IJazzProxy {
	public static final String COLON = String.valueOf(':');

	private final ScmParserState finalState;

	protected final JazzProxy context;
	private String url;
	protected final ServiceHelperForScm serviceHelper;


	public JazzProxy(ScmParserState state, ServiceHelperForScm serviceHelper) {
		this(state, null, serviceHelper);
	}

	public JazzProxy(ScmParserState state, JazzProxy context, ServiceHelperForScm serviceHelper) {
		this.finalState = state;
		this.context = context;
		this.serviceHelper = serviceHelper;
		if (serviceHelper == null) {
			throw new IllegalArgumentException("serviceHelper must not be null");
		}
	}

	public ScmParserState getFinalState() {
		return this.finalState;
	}

	public JazzProxy getContext() throws TeamRepositoryException {
		return this.context;
	}

	protected void setURL(String url) {
		this.url = url;
	}

	public static JazzProxy lookup(String uriString, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
		JazzProxy result = null;
		ScmUrlPathParserStateTransitionMap parser = new ScmUrlPathParserStateTransitionMap();
		try {
			ScmParserState finalParserState = parser.parse(uriString);
			if (finalParserState != null) {
				JazzProxyFactory f = new JazzProxyFactory(serviceHelper);
				result = f.resolve(finalParserState);
			}
		}
		catch (ScmParserState.ParserException e) {
			throw e;
		}
		catch (PermissionDeniedException e) {
			throw e;
		}
		catch (ItemNotFoundException e) {
			// abnormal, but we'll treat this as not found
		}
		catch (Exception e) {
			String msg = NLS.bind("JazzProxy#lookup could not resolve {0}: {1}", uriString, new Object[] { e.getMessage() });
			throw new TeamRepositoryException(msg, e);
		}
		return result;
	}

	/**
	 * @see IJazzProxy#getProperties(PropertyRequest, IScmRestService2.ProxyPropertyHelper)
	 */
	@Override
	public final PropertyResult getProperties(PropertyRequest requestTemplate, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException {

		// Every response asks for name and description, whatever the caller requested. The type's
		// default request and then the caller's template are merged on top, so a template entry
		// replaces a default entry with the same key.
		PropertyRequest request = propertyRequest(PropertyName.DC_NAME, PropertyName.DC_DESCRIPTION);

		request.putAll(getDefaultPropertyRequest());

		// customizations :
		if (requestTemplate != null) {
			request.putAll(requestTemplate);
		}

		// An explicitly set URL takes precedence. Without one, the resource URL is asked of the
		// property helper.
		String urlString = (this.url != null) ? this.url : (String) proxyPropertyHelper.getThisProperty(this, PropertyName.RDF_RESOURCE, null);

		// TODO maybe this should return what the recurse option should be on the child building request

		Set<String> namesToRemove = new HashSet<String>();

		// Common fields are computed before the mapped, default and requested fields. Later putAll
		// calls overwrite earlier values for the same key. Every key produced so far goes into
		// namesToRemove so that getRequestedProperties does not compute it a second time.
		PropertyResult result = this.getCommonFields(request, getQName(proxyPropertyHelper), getItem(), getKind(proxyPropertyHelper), urlString,
				this.computeLastModifiedTime(proxyPropertyHelper));

		// the common fields are done :
		namesToRemove.addAll(result.keySet());


		// add the mapped fields :
		PropertyResult mappedStringFieldsResult = this.getMappedStringFields(request, this.getItem(), this.getName2PropertyMap());

		result.putAll(mappedStringFieldsResult);
		namesToRemove.addAll(mappedStringFieldsResult.keySet());

		// add the datatype-specific default fields :
		PropertyResult defaultPropertiesResult = this.getProxyDefaultFields(request, proxyPropertyHelper);
		result.putAll(defaultPropertiesResult);
		// remove the fields already done :
		namesToRemove.addAll(defaultPropertiesResult.keySet());

		// remove the keys that have been processed so far :
		for (String nameToRemove : namesToRemove) {
			// This mutates the merged request built in this method, not the caller's template, so
			// the caller's request is left intact.
			request.remove(nameToRemove);
		}

		// now we add any remaining, requested fields :
		PropertyResult requestedPropertiesResult = this.getRequestedProperties(request, proxyPropertyHelper);
		result.putAll(requestedPropertiesResult);

		// add the prefixes :
		addResult(result, PropertyName.PREFIXES, this.computePrefixes(result.keySet()));

		return result;
	}

	/**
	 * @return a {@link PropertyResult} that is the accumulated results for the requested fields.
	 */
	public PropertyResult getRequestedProperties(PropertyRequest requestTemplate, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException {
		PropertyResult result = new PropertyResult();

		Set<String> names = requestTemplate.keySet();
		for (String name : names) {
			// The nested request is built for every key, even when the name is not a known
			// PropertyName and the key is then skipped.
			PropertyRequest nestedRequest = this.createNestedOrRecursiveRequest(requestTemplate, name);
			PropertyName fieldName = PropertyName.lookup(name);
			// Names that PropertyName.lookup does not recognise are silently dropped from the
			// result. They are not reported as unsupported.
			if (fieldName != null) {
				if (PropertyName.JAZZ_SCM_ALL_CUSTOM_PROPERTIES.equals(fieldName)) {
					PropertyResult props = new PropertyResult();
					props.putAll(this.getCustomProperties());
					addResult(result, PropertyName.JAZZ_SCM_ALL_CUSTOM_PROPERTIES, props);
				}
				else {

					Object value = null;
					try {
						value = this.getThisProperty(fieldName, nestedRequest, proxyPropertyHelper);
					}
					catch (ItemNotFoundException e) {
						value = null;
						this.serviceHelper.getLog().info(Messages.getString("JazzProxy_NOT_FOUND"), e); //$NON-NLS-1$
					}
					// The key stored is the raw requested name, not fieldName.getName().
					result.put(name, value);
				}
			}
		}
		return result;
	}

	protected PropertyResult getProxyDefaultFields(PropertyRequest request, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException {
		// this should include those properties that the proxy asserts have to be rendered, whether requested or not
		PropertyResult result = new PropertyResult();
		// by default return an empty set.

		return result;
	}

	/**
	 * @return new instance of default PropertyRequest to fetch for this type
	 */
	protected PropertyRequest getDefaultPropertyRequest() {
		return new PropertyRequest();
	}

	private PropertyResult computePrefixes(Set<String> resultKeys) {
		PropertyResult prefixes = new PropertyResult();

		// now compute the prefixes
		for (String string : resultKeys) {
			// Only the text before the first colon is used as the prefix. For example, "dc:title"
			// gives "dc". Keys without a colon, or that start with one, add no prefix.
			String[] splits = string.split(COLON); // TODO would be nice to move this out, precompile
			if (splits.length > 1) {
				String firstPart = splits[0];
				if (firstPart != null && firstPart.length() > 0) {
					// If the prefix is not in prefix2nameSpaceUri, it is still added, with a null
					// namespace value.
					prefixes.put(firstPart, ResourceProperties.prefix2nameSpaceUri.get(firstPart));
				}
			}
		}
		return prefixes;
	}


	private PropertyRequest createNestedOrRecursiveRequest(PropertyRequest request, String name) {
		PropertyRequest result = null;
		if (request != null) {
			RecurseOption op = request.getRecurseOption();
			// switch on a null recurse option throws NullPointerException, so the request must
			// always carry one.
			switch (op) {
				case none:
					// With no recursion, the child gets only the sub-request for this property
					// name, but it keeps the parent's where constraints.
					result = new PropertyRequest(request.getPropertyRequest(name)); // TODO can we just return the request
																					// for the name? should we
					// copy all the items and what about the recurse option?
					result.setWhereConstraints(request.getWhereConstraints());
					break;
				case immediate: { // adjust for depth control
					// An immediate recursion copies the whole request for one more level, and then
					// stops by switching the child to none.
					result = new PropertyRequest(request); // TODO need to do a deeper copy '
					result.setRecurseOption(RecurseOption.none);
					break;
				}
				case component: {
					result = new PropertyRequest(request);
					break;
				}
				// Component and all recursion both pass a copy of the full request down unchanged,
				// so recursion continues at every level.
				case all: {
					result = new PropertyRequest(request);
					break;
				}
				default: {
					break;
				}
			}
		}
		return result;
	}


	/**
	 * @return the custom properties or null if there are none on the object
	 */
	protected abstract Map<String, String> getCustomProperties();

	/**
	 * @return the kind of this proxy as delivered by the property helper
	 */
	PropertyValue getKind(ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		// The cast requires the helper to return a PropertyValue for DC_TYPE. getCommonFields then
		// dereferences it, so a null kind fails there.
		return (PropertyValue) proxyPropertyHelper.getThisProperty(this, PropertyName.DC_TYPE, null);
	}

	protected abstract Object getThisProperty(PropertyName fieldName, PropertyRequest nestedRequest, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException;

	/**
	 * @return the mapping between the request string and the that maps to the JazzProxy's fields... Never null
	 */
	protected abstract Map<PropertyName, String> getName2PropertyMap();

	@Override
	public abstract PropertyResult compare(IJazzProxy other, PropertyRequest requestTemplate, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException;

	/**
	 * @return the service helper of this proxy
	 */
	public ServiceHelperForScm getServiceHelper() {
		return this.serviceHelper;
	}

	/**
	 * @param fieldName
	 * @return null or a representation that declares that the custom field is not supported.
	 */
	public Object unsupportedPropertyRequest(PropertyName fieldName) {
		return unsupportedPropertyRequest(fieldName.getName());
	}

	/**
	 * @param name
	 * @return null or a representation that declares that the custom field is not supported.
	 */
	public Object unsupportedPropertyRequest(String name) {
		return null;
	}

	/**
	 * 
	 * @param ownerHandle
	 *            -
	 * @param request
	 *            -
	 * @return -
	 * @throws TeamRepositoryException
	 */
	protected PropertyResult getContributorProperties(IContributorHandle ownerHandle, PropertyRequest request, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException {
		IContributor owner = (IContributor) fetchItem(this.serviceHelper, ownerHandle);
		ContributorProxy contributorProxy = ContributorProxy.create(owner, this.serviceHelper);
		return contributorProxy.getProperties(request, proxyPropertyHelper);
	}



	public RestServiceUtil.HistorySpecifier createHistorySpecifier() throws TeamRepositoryException {
		throw new TeamRepositoryException("Not Implemented");
	}

	public ServiceConfigurationProvider getScp() throws TeamRepositoryException {
		return null; // items that have a scp must override this method.
	}

	public BaselineProxy getBaselineProxy() throws TeamRepositoryException {
		return (BaselineProxy) null;
	}
	
	public ComponentProxy getComponentProxy() throws TeamRepositoryException {
		return (ComponentProxy) null;
	}

	Long computeLastModifiedTime(ProxyPropertyHelper pph) throws TeamRepositoryException {
		// this is the default. override to deliver.
		Long value = (Long) pph.getThisProperty(this, ResourceProperties.PropertyName.DC_MODIFIED, null);
		// The helper's value takes precedence. The item's own modification time is only the
		// fallback.
		if (value == null) {
			value = computeLastModifiedTime();
		}
		return value;
	}

	/**
	 * @return the value to use for the xml field giving the last modified time of the object in msecs since Jan 1 1970
	 */
	protected Long computeLastModifiedTime() throws TeamRepositoryException {
		// the default is to get this th item if there is one and get it..... override this if you use something else
		// take care to use the correct units....
		IItem item = this.getItem();
		// Milliseconds since the epoch, from Date.getTime(). A proxy with no item reports null,
		// and DC_MODIFIED is then not emitted.
		return item == null ? null : item.modified().getTime();
	}

	/**
	 * @return the IItem that is proxied or null. Always null for some
	 */
	public abstract IItem getItem();


	/**
	 * @return the localName namespace prefix URI string
	 */
	abstract PropertyValue getQName(ProxyPropertyHelper pph) throws TeamRepositoryException;

	private PropertyResult getCommonFields(PropertyRequest request, PropertyValue qName, IItem item, PropertyValue kind, String urlString, Long modified) {
		// generate all fields common to all types;
		PropertyResult result = new PropertyResult();

		// qName and kind must be non-null here, or getName() throws.
		addResult(result, PropertyName.QNAME, qName.getName());

		addResult(result, PropertyName.RDF_RESOURCE, urlString);
		addResult(result, PropertyName.DC_TYPE, kind.getName());

		// Item-based fields are only emitted for proxies that wrap an item. For those, DC_MODIFIED
		// is added even when its value is null.
		if (item != null) {
			addResult(result, PropertyName.JAZZ_SCM_ITEM_ID, SCMLocationUtil.getItemIdString(item));
			addResult(result, PropertyName.JAZZ_SCM_ITEM_TYPE, SCMLocationUtil.getItemTypeString(item));

			addResult(result, PropertyName.DC_ID, getLocationString(item));

			addResult(result, PropertyName.DC_MODIFIED, modified);
		}
		return result;
	}

	/**
	 * @param request
	 * @param iItem
	 * @param requestName2EObjectPropertyName
	 *            the mapping name for the request, and the name for the JAzz NS+name of the property on the object.
	 * @return the values of the mapped properties that were requested
	 */
	protected PropertyResult getMappedStringFields(PropertyRequest request, IItem iItem, Map<PropertyName, String> requestName2EObjectPropertyName) {
		PropertyResult result = new PropertyResult();
		if ((request != null) && (iItem != null) && requestName2EObjectPropertyName != null) {
			Set<String> names = request.keySet();
			for (String name : names) {

				Object value = null;
				PropertyName fieldName = PropertyName.lookup(name);
				// A name unknown to PropertyName.lookup gives a null key. It only matches if the
				// map itself holds a null key.
				if (requestName2EObjectPropertyName.containsKey(fieldName)) {

					// The cast requires the IItem to be the model Item implementation, so that
					// getPropertyValue is available.
					Item item = (Item) iItem;
					value = item.getPropertyValue(requestName2EObjectPropertyName.get(fieldName));
					result.put(name, value);

				}
			}
		}
		return result;
	}


	/**
	 * @param objectType
	 */
	public PropertyResult reportUnsupportedCompareOperation(String objectType) {
		// Typically you will not try to compare a proxy of a specific object with another object for all of its fields, however a time span is a compare of
		// other, so we have to support this method.
		throw new UnsupportedOperationException(NLS.bind("Cannot compare any object to an object of type {0}", objectType));
	}


	/**
	 * @param serviceHelper
	 * @param itemHandle
	 * @return the fetched item
	 * @throws TeamRepositoryException
	 */
	public static IItem fetchItem(ServiceHelperForScm serviceHelper, IItemHandle itemHandle) throws TeamRepositoryException {
		// Index 0 always exists because one handle was passed. It may still be null if the
		// iterator yielded nothing.
		return fetchItems(serviceHelper, itemHandle)[0];
	}

	/**
	 * @param serviceHelper
	 * @param handles
	 * @return the fetched items
	 * @throws TeamRepositoryException
	 */
	public static IItem[] fetchItems(ServiceHelperForScm serviceHelper, Collection<? extends IItemHandle> handles) throws TeamRepositoryException {
		return fetchItems(serviceHelper, handles.toArray(new IItemHandle[handles.size()]));
	}

	/**
	 * TODO - this doesn't seem like the best place for this code, should move to a better place: Methods for execute fetch from iService
	 * 
	 * @param serviceHelper
	 * @param handles
	 * @return the fetched items
	 * @throws TeamRepositoryException
	 */
	public static IItem[] fetchItems(ServiceHelperForScm serviceHelper, IItemHandle... handles) throws TeamRepositoryException {
		// Results are filled in iteration order, assuming the iterator returns one item per
		// handle, in handle order. Fewer items leave trailing nulls. More items throw
		// ArrayIndexOutOfBoundsException.
		IItem[] results = new IItem[handles.length];

		IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(serviceHelper.getRepoItemService(),
				handles, null);

		int i = 0;
		while (iter.hasNext()) {
			results[i] = iter.next();
			i++;
		}
		return results;
	}

	protected String getMyUrlSegments(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
		return pathHelper.computeUriPath(this.getItem());
	}

	/**
	 * 
	 * @param pathHelper
	 *            -
	 * @return the relative URI path of the above object, based on the context path
	 * @throws TeamRepositoryException
	 */
	public String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException {
		String result = null;
		// TODO use context to map
		String segments = getMyUrlSegments(pathHelper);

		// The context chain is resolved recursively. With a context, the result is context path +
		// "/" + own segments, for example "a/b" and "c" give "a/b/c".
		JazzProxy contextProxy = this.getContext();
		if (contextProxy != null) {
			String contextURL = contextProxy.getServiceRelativeUri(pathHelper);
			// If any ancestor yields null, the whole path is null rather than a partial path.
			if (contextURL != null) {
				result = new StringBuilder(contextURL).append("/").append(segments).toString(); //$NON-NLS-1$
			}
		}
		else {
			result = segments;
		}
		return result;
	}


	/**
	 * 
	 * @param query
	 *            -
	 * @return -
	 * @throws TeamRepositoryException
	 */
	public PropertyResult getOslcScmProperties(String query, ProxyPropertyHelper pph) throws TeamRepositoryException {
		PropertyRequest propertyRequest = parseIntoPropertyRequest(query);
		return getOslcScmProperties(propertyRequest, pph);
	}

	/**
	 * @param propertyRequest
	 */
	public PropertyResult getOslcScmProperties(PropertyRequest propertyRequest, ProxyPropertyHelper pph) throws TeamRepositoryException {
		// An empty or missing request is replaced by the OSLC default set plus the type-specific
		// defaults. A non-empty request is used exactly as given.
		if (propertyRequest == null || propertyRequest.size() == 0) {
			propertyRequest = getOslcScmDefaultPropertyRequest();
			propertyRequest.putAll(getTypeSpecificDefaultPropertiesRequest());
		}

		// QNAME and RDF_RESOURCE are always added, including to caller-supplied requests, because
		// every OSLC response must carry them.
		addRemainingRequiredPropertiesRequests(propertyRequest);
		return this.getProperties(propertyRequest, pph);
	}

	/**
	 * @param propertyRequest
	 */
	private void addRemainingRequiredPropertiesRequests(PropertyRequest propertyRequest) {
		// ensure we have all propertyRequests for those required by the OSLC spec :)
		addRequests(propertyRequest, PropertyName.QNAME, PropertyName.RDF_RESOURCE);
	}

	/**
	 * Factory method.
	 * 
	 * @param propertyNames
	 * @return a new request for the given property names
	 */
	static PropertyRequest propertyRequest(PropertyName... propertyNames) {
		return addRequests(new PropertyRequest(), propertyNames);
	}

	/**
	 * @param propertyRequest
	 * @param propertyNames
	 * @return the given request
	 */
	static PropertyRequest addRequests(PropertyRequest propertyRequest, PropertyName... propertyNames) {
		// note add the new requests
		for (PropertyName propertyName : propertyNames) {
			propertyRequest.addRequest(propertyName.getName());
		}
		return propertyRequest;
	}

	private PropertyRequest getOslcScmDefaultPropertyRequest() {

		return propertyRequest(PropertyName.DC_TITLE, PropertyName.DC_DESCRIPTION, PropertyName.DC_CREATOR, PropertyName.DC_CONTRIBUTOR,
				PropertyName.DC_CREATED, PropertyName.DC_MODIFIED, PropertyName.RDF_TYPE, PropertyName.OSLC_INSTANCE_SHAPE, PropertyName.OSLC_SERVICE_PROVIDER,
				PropertyName.DC_ID, PropertyName.DC_NAME, PropertyName.OSLC_SCM_FULL_NAME, PropertyName.OSLC_SCM_STATUS, PropertyName.RDFS_MEMBER);
	}

	/**
	 * @param query
	 * @return the request parsed from the query
	 * @throws TeamRepositoryException
	 */
	private PropertyRequest parseIntoPropertyRequest(String query) throws TeamRepositoryException {
		// A null query gives an empty request, which getOslcScmProperties then replaces with the
		// defaults.
		PropertyRequest result = query == null ? new PropertyRequest() : null;
		if ((query != null)) {
			Map<String, String[]> queryMap = LocationUtil.parseQueryParameters(query);
			String[] requestedPropertiesByName = queryMap.get("oslc.properties"); //$NON-NLS-1$
			result = computeOslcScmRequestedProperties(requestedPropertiesByName);
			String recurseOption = queryMapUtilsGetOneValue(queryMap, "oslc_scm.recurse"); //$NON-NLS-1$
			// This is called even when the recurse parameter is absent, with null as the value.
			result.setRecurseOption(recurseOption);
			// now for a where constraints
			String whereConstraints = queryMapUtilsGetOneValue(queryMap, "jazz_scm:where"); //$NON-NLS-1$
			if (whereConstraints != null) {
				try {
					// The where constraint arrives URL-encoded and must be decoded before it can
					// be parsed as JSON.
					String decoded = LocationUtil.decode(whereConstraints);
					JSONObject constraints = JSONObject.parse(new StringReader(decoded));
					result.setWhereConstraints(constraints);
				}
				catch (IOException e) {
					// A malformed JSON constraint surfaces as a TeamRepositoryException.
					throw new TeamRepositoryException(e);
				}

			}
		}
		return result;
	}

	/**
	 * @param queryMap
	 * @param key
	 * @return null or the one value for that key. will throw an IAE if more than one value is supplied.
	 */
	private String queryMapUtilsGetOneValue(Map<String, String[]> queryMap, String key) {
		String result = null;
		String[] values = queryMap.get(key);
		if ((values != null) && (values.length > 0)) {
			// A repeated parameter such as "?oslc_scm.recurse=a&oslc_scm.recurse=b" is rejected,
			// not resolved by picking one. A single value, or a missing one, passes.
			if (values.length > 1) {
				String msg = NLS.bind("option ''{0}'' must have only one value, but it has been specifid with ''{1}'' values", key, values.length);
				throw new IllegalArgumentException(msg);
			}
			result = values[0];
		}
		return result;
	}


	static PropertyRequest computeOslcScmRequestedProperties(PropertyRequest result, OslcRequest r) {
		if (result == null) {
			result = new PropertyRequest();
		}
		Set<String> ids = r.getIdentifiers();
		for (String id : ids) {
			OslcRequest sub = r.getOslcRequest(id);
			// An identifier with a non-empty nested selection becomes a nested PropertyRequest,
			// built recursively. Otherwise it is a plain name.
			if ((sub != null) && !sub.isEmpty()) {
				// subrequest map
				result.addRequest(id, computeOslcScmRequestedProperties(null, sub));
			}
			else {
				// simple request
				result.addRequest(id);
			}
		}
		return result;
	}

	/**
	 * @param strings
	 * @return the request built from the given strings
	 * @throws TeamRepositoryException
	 */
	public static PropertyRequest computeOslcScmRequestedProperties(String[] strings) throws TeamRepositoryException {
		PropertyRequest result = new PropertyRequest();
		if (strings != null) {
			// Several oslc.properties values all accumulate into the same request.
			for (String string : strings) {
				try {
					// turn %20 into space, etc.
					String reqString = LocationUtil.decode(string);
					OslcRequest r = OslcRequest.parse(reqString);
					computeOslcScmRequestedProperties(result, r);
				}
				catch (UnsupportedEncodingException e) {
					throw new TeamRepositoryException(e.getMessage(), e);
				}
				catch (OslcRequest.OslcRequestParseException e) {
					throw new TeamRepositoryException(e); // TODO log this
				}
			}
		}
		return result;
	}


	/**
	 * @return a non null PropertyRequest object for the type specific properties to be added to the default PropertyRequest. Typically overridden.
	 */
	protected PropertyRequest getTypeSpecificDefaultPropertiesRequest() throws TeamRepositoryException {
		return new PropertyRequest();
	}

	protected static PropertyResult computeHistory(RestServiceUtil.HistorySpecifier historySpecifier, ConfigurationProxy configurationProxy, PropertyRequest request, ProxyPropertyHelper proxyPropertyHelper, ServiceHelperForScm serviceHelper)
			throws TeamRepositoryException {
		PropertyResult result = new PropertyResult();

		// Paging keys are removed from the shared request, so they are not passed on as properties
		// to the component and change-set proxies below.
		String first = (String) request.remove(ResourceProperties.PropertyName.JAZZ_SCM_FIRST.getName());
		String last = (String) request.remove(ResourceProperties.PropertyName.JAZZ_SCM_LAST.getName());
		String parmsN = (String) request.remove(ResourceProperties.PropertyName.JAZZ_SCM_MAX_RESULTS.getName());
		RestServiceUtil.NavigationAids aids = new RestServiceUtil.NavigationAids();
		HistoryPlusDTO historyPlusDTO = RestServiceUtil.getHistoryPlus0(historySpecifier, first, last, parmsN, aids, serviceHelper);

		ComponentProxy componentProxy = configurationProxy.getComponentProxy();
		// compute the property results
		addResult(result, ResourceProperties.PropertyName.JAZZ_SCM_CONTEXT, componentProxy.getProperties(request, proxyPropertyHelper)); // returns
																																		// component
		addResult(result, ResourceProperties.PropertyName.JAZZ_SCM_HAS_NEWER, Boolean.toString(aids.hasNewer));
		addResult(result, ResourceProperties.PropertyName.JAZZ_SCM_HAS_OLDER, Boolean.toString(aids.hasOlder));

		addResult(result, ResourceProperties.PropertyName.JAZZ_SCM_VERSION_HISTORY, componentProxy.getProperties(request, proxyPropertyHelper));

		addResult(result, ResourceProperties.PropertyName.JAZZ_SCM_PATHNAME, historyPlusDTO.getPath());

		List<ChangeSetPlusDTO> changeSetDTOs = historyPlusDTO.getChangeSets();
		List<PropertyResult> changeSetPropertyResults = new ArrayList<PropertyResult>(changeSetDTOs.size());
		for (ChangeSetPlusDTO changeSetPlusDTO : changeSetDTOs) {
			// Each change set is fetched separately, one repository round trip per history entry.
			IItemHandle changeSetHandle = IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(changeSetPlusDTO.getChangeSetDTO().getItemId()), null);

			IChangeSet changeSet = (IChangeSet) fetchItem(serviceHelper, changeSetHandle);
			ChangeSetProxy changeSetProxy = ChangeSetProxy.create(changeSet, changeSetPlusDTO, configurationProxy, serviceHelper);
			changeSetPropertyResults.add(changeSetProxy.getProperties(request, proxyPropertyHelper));
		}
		addResult(result, ResourceProperties.PropertyName.JAZZ_SCM_CHANGES, changeSetPropertyResults);
		return result;
	}

	/**
	 * @param proxies
	 * @param nestedRequest
	 * @return the list of PropertyResults for each item in the list
	 */
	static <T extends JazzProxy> List<PropertyResult> getProperties(List<T> proxies, PropertyRequest nestedRequest, ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException {
		List<PropertyResult> results = new ArrayList<PropertyResult>(proxies.size());
		for (T proxy : proxies) {
			PropertyResult result = proxy.getProperties(nestedRequest, proxyPropertyHelper);
			results.add(result);
		}
		return results;
	}

	public static class BaselinesAndComponents {
		List<BaselineProxy> baselineProxies;
		List<ComponentProxy> componentProxies;
	}

	protected BaselinesAndComponents computeBaselineAndComponentProxies(List<IBaselineHandle> bhList) throws TeamRepositoryException {
		// Baselines are keyed by component id, so two baselines in the same component keep only
		// the last one.
		int count = bhList.size();
		// fetch each of the baselines
		IItem[] baselineItems = fetchItems(this.serviceHelper, bhList.toArray(new IBaselineHandle[count]));
		// create a map of their components against the baselines in that component
		Map<UUID, IBaseline> baselinesByComponent = new HashMap<UUID, IBaseline>(count);
		// With such duplicates, componentHandles holds the component twice. The loop below then
		// creates two proxies that share that last baseline.
		IComponentHandle[] componentHandles = new IComponentHandle[count];
		int componentIndex = 0;
		for (IItem baselineItem : baselineItems) {
			IBaseline baseline = (IBaseline) baselineItem;
			IComponentHandle componentHandle = baseline.getComponent();
			baselinesByComponent.put(componentHandle.getItemId(), baseline);
			componentHandles[componentIndex++] = componentHandle;
		}

		// fetch components and sort by them
		List<IComponent> components = fetchComponentsIntoSortedList(componentHandles);
		List<ComponentProxy> componentProxies = new ArrayList<ComponentProxy>(count); // TODO should construct proxies only for delivered properties
																						// :)
		List<BaselineProxy> baselineProxies = new ArrayList<BaselineProxy>(count);

		// Both lists follow the sorted component order, so baselineProxies[i] belongs to
		// componentProxies[i].
		for (IComponent component : components) {
			IBaseline baseline = baselinesByComponent.get(component.getItemId());
			ComponentProxy componentProxy = ComponentProxy.create(component, this.serviceHelper);
			componentProxies.add(componentProxy);

			BaselineProxy baselineProxy = BaselineProxy.create(baseline, componentProxy, this.serviceHelper);
			baselineProxies.add(baselineProxy);
		}
		BaselinesAndComponents result = new BaselinesAndComponents();
		// The lists are returned unmodifiable, so callers cannot reorder or change them after the
		// pairing is fixed.
		result.baselineProxies = Collections.unmodifiableList(baselineProxies);
		result.componentProxies = Collections.unmodifiableList(componentProxies);
		return result;
	}

	/**
	 * @param componentHandles
	 * @return the components for the handles, in natural sort order by name
	 * @throws TeamRepositoryException
	 */
	private List<IComponent> fetchComponentsIntoSortedList(IComponentHandle[] componentHandles) throws TeamRepositoryException {
		List<IComponent> results = new ArrayList<IComponent>(componentHandles.length);
		for (IItem iItem : fetchItems(this.serviceHelper, componentHandles)) {
			results.add((IComponent) iItem);
		}
		RestServiceUtil.sortComponents(results, this.serviceHelper.getClientLocale());
		return results;
	}


	public PropertyResult foafPerson(IContributorHandle contribHandle) throws TeamRepositoryException {
		IContributor contributor = (IContributor) fetchItem(this.serviceHelper, contribHandle);
		return propertyResult(ResourceProperties.PropertyName.FOAF_NAME, contributor.getName());
	}


	/**
	 * 
	 * @param propertyName
	 * @param value
	 * @return a new {@link PropertyResult} with a single key-value pair
	 */
	public static PropertyResult propertyResult(PropertyName propertyName, Object value) {
		return PropertyResult.propertyResult(propertyName.getName(), value);
	}

	/**
	 * Add the object to the result.
	 * 
	 * @param result
	 * @param name
	 * @param object
	 * @return the result
	 */
	public static PropertyResult addResult(PropertyResult result, PropertyName name, Object object) {
		return PropertyResult.addResult(result, name.getName(), object);
	}


	/**
	 * 
	 * @param itemHandle
	 * @return the string containing the location, used for the DC_ID field in several.
	 */
	public static String getLocationString(IItemHandle itemHandle) {
		Location loc = Location.itemLocation(itemHandle, null);
		return loc.toRelativeUri().toString();
	}

	/**
	 * @param propertyRequest
	 *            The request to be added, maybe null
	 * @param propertyName
	 *            the property name to be asserted into the propertyRequest
	 * @return the modified propertyRequest to include the required property. maybe a new instance of just containing the propertyName.
	 */
	public static PropertyRequest ensureContainsProperty(PropertyRequest propertyRequest, PropertyName propertyName) {
		if (propertyRequest == null) {
			propertyRequest = propertyRequest(propertyName);
		}
		else {
			// The caller's request is modified in place. A new instance is only created when the
			// argument is null.
			PropertyRequest result = propertyRequest;
			if (!propertyRequest.containsKey(propertyName.getName())) {
				addRequests(result, propertyName);
			}
		}
		return propertyRequest;
	}

	/**
	 * 
	 * @param results
	 *            -
	 * @param propertyName
	 *            - string comparison
	 */
	protected void sortByField(List<PropertyResult> results, PropertyName propertyName) {
		sortByField(results, propertyName, Boolean.valueOf(false), this.serviceHelper.getClientLocale());
	}

	/**
	 * 
	 * @param results
	 *            -
	 * @param orderBy
	 *            -
	 * @param descending
	 *            -
	 * @param clientLocale
	 */
	public static void sortByField(List<PropertyResult> results, final PropertyName orderBy, final Boolean descending, Locale clientLocale) {
		final Collator collator = Collator.getInstance(clientLocale);
		final String key = orderBy.getName();
		// A multiplier of -1 reverses the collator's order for descending sorts. A null descending
		// counts as ascending.
		final int multiplier = Boolean.TRUE.equals(descending) ? -1 : 1;
		Collections.sort(results, new Comparator<PropertyResult>() {
			/*
			 * compare components as strings
			 */
			@Override
			public int compare(PropertyResult pR1, PropertyResult pR2) {
				Object object1 = pR1.get(key);
				Object object2 = pR2.get(key);
				// The sort values must be Strings. Any other type throws ClassCastException during
				// the sort.
				String value1 = (String) object1;
				String value2 = (String) object2;
				return multiplier * collator.compare(value1, value2);
			}
		});
	}

	/**
	 * @return the request type of the original querying request URI.
	 */
	public RequestType getRequestType() {
		if (this.finalState == null)
			throw new IllegalStateException("state must not be null when RequestType is gotten");
		RequestType result = null;
		// The walk goes back through the parser states and returns the latest request type that
		// was set. It returns null if no state has one.
		for (ScmParserState state = this.finalState; state != null; state = state.getPreviousState()) {
			result = state.getRequestType();
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public PropertyResult renderReadScope(IReadScope readScope, PropertyRequest nestedRequest, ProxyPropertyHelper proxyPropertyHelper)
			throws TeamRepositoryException {
		IProcessAreaHandle processArea = null;
		PropertyResult result = null;
		if (readScope instanceof IUnknownScope) {
			result = JazzProxy.propertyResult(PropertyName.JAZZ_SCM_VISIBILITY_KIND, PropertyValue.JAZZ_SCM_UNKNOWN.getName());
		}
		else if (readScope instanceof IPublicScope) {
			result = JazzProxy.propertyResult(PropertyName.JAZZ_SCM_VISIBILITY_KIND, PropertyValue.JAZZ_SCM_PUBLIC.getName());
		}
		else if (readScope instanceof IPrivateScope) {
			result = JazzProxy.propertyResult(PropertyName.JAZZ_SCM_VISIBILITY_KIND, PropertyValue.JAZZ_SCM_PRIVATE.getName());
		}
		else if (readScope instanceof IContributorDeferringScope) {
			// The three process-area-based scopes only set processArea here. The visibility kind
			// is decided below.
			processArea = (IProcessAreaHandle) ((IContributorDeferringScope) readScope).getScope();
		}
		else if (readScope instanceof IProcessAreaScope) {
			processArea = (IProcessAreaHandle) ((IProcessAreaScope) readScope).getProcessArea();
		}
		else if (readScope instanceof ITeamAreaPrivateScope) {
			processArea = (IProcessAreaHandle) ((ITeamAreaPrivateScope) readScope).getTeamArea();
		}
		else if (readScope instanceof IAccessGroupScope) {
			result = JazzProxy.propertyResult(PropertyName.JAZZ_SCM_VISIBILITY_KIND, PropertyValue.JAZZ_SCM_ACCESS_GROUP.getName());
			IAccessGroupService accessGroupService = this.serviceHelper.getAccessGroupService();
			UUID groupId = ((IAccessGroupScope) readScope).getAccessGroupId();
			IAccessGroup accessGroup = accessGroupService.getAccessGroupForGroupContextId(groupId);
			if (accessGroup != null) {
				result = JazzProxy.addResult(result, PropertyName.JAZZ_SCM_VISIBILITY_ACCESS_GROUP, accessGroup.getName());
			}
		}
		else {
			// Any read-scope type not listed above is rejected.
			throw new IllegalStateException();
		}
		if (processArea != null) {
			if (processArea instanceof ITeamAreaHandle) {
				// A process-area scope on a team area is reported as project-area visibility,
				// together with the team area's owning project area.
				if (readScope instanceof IProcessAreaScope) {
					result = JazzProxy.propertyResult(PropertyName.JAZZ_SCM_VISIBILITY_KIND, PropertyValue.KIND_PROJECT_AREA.getName());
					IItem[] teamAreas = fetchItems(this.serviceHelper, processArea);
					ITeamArea teamArea = (ITeamArea) teamAreas[0];
					processArea = teamArea.getProjectArea();
				}
				else {
					// A team-area handle from any other scope is reported as team-area visibility.
					result = JazzProxy.propertyResult(PropertyName.JAZZ_SCM_VISIBILITY_KIND, PropertyValue.KIND_TEAM_AREA.getName());
				}
			}
			else {
				result = JazzProxy.propertyResult(PropertyName.JAZZ_SCM_VISIBILITY_KIND, PropertyValue.KIND_PROJECT_AREA.getName());
			}
			ProcessAreaProxy processAreaProxy = ProcessAreaProxy.create(processArea, this.serviceHelper);
			// The process-area details are added to the visibility result already built above.
			result = JazzProxy.addResult(result, PropertyName.JAZZ_SCM_VISIBILITY_PROCESS_AREA, processAreaProxy.getProperties(nestedRequest, proxyPropertyHelper));
		}
		return result;
	}
}
