/*
 * Exposes one SCM component as a REST resource whose properties are answered on request. The name
 * mapping and custom properties are handed to the superclass. Owner, visibility and oldest-child
 * requests are resolved here by building nested contributor, process area or baseline proxies and
 * asking them for the nested request's properties. The component's owner record is fetched at most
 * once per successful lookup and cached, so owner and visibility requests share it. Comparing two
 * components is refused.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Proxy that represents a component in the SCM REST framework.
 */
public class ComponentProxy extends JazzProxy {

    private final IComponent component;
    /**
     * Null until the first owner or visibility request, then filled by getComponentOwner and
     * reused for the rest of this proxy's life.
     */
    private ComponentOwner componentOwner;

    /**
     * Need to define a map from the dcterms property name to the
     * corresponding IComponent property.
     */
    private static final Map<ResourceProperties.PropertyName, String> requestName2EObjectPropertyName = 
    	new HashMap<ResourceProperties.PropertyName, String>();

    static {
        // DC_NAME is the only entry, so the component's name attribute is the only one exposed
        // through this map.
        requestName2EObjectPropertyName.put(ResourceProperties.PropertyName.DC_NAME, IComponent.NAME_PROPERTY);
    }
    
    /**
     * @param parser
     * @param component
     * @param serviceHelper
     */
    public ComponentProxy(ScmParserState parser, IComponent component, ServiceHelperForScm serviceHelper) {
    	super(parser, serviceHelper);
        this.component = component;
    }
    
    @Override
	public ComponentProxy getComponentProxy() throws TeamRepositoryException {
		// A component proxy is its own component proxy, so this returns the same instance rather
		// than building a new one.
		return this;
	}
    
    /**
     * Creates a proxy for the given component without parser state.
     */
    public static ComponentProxy create(IComponent aComponent, ServiceHelperForScm serviceHelper) {
    	// Passes a null parser state to the constructor.
    	return new ComponentProxy(null, aComponent, serviceHelper);
    }

    public IComponent getComponent() {
        return component;
    }
    
    public IItem getItem() {
    	return getComponent();
    }
    
    @Override
	ResourceProperties.PropertyValue getQName(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) {
    	return ResourceProperties.PropertyValue.JAZZ_SCM_COMPONENT;
    }

    @Override
    public ResourceProperties.PropertyValue getKind(IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) {
        return ResourceProperties.PropertyValue.KIND_COMPONENT;
    }
    
	@Override
	protected Map<ResourceProperties.PropertyName, String> getName2PropertyMap() {
		return requestName2EObjectPropertyName;
	}
	
	@Override
	protected Map<String, String> getCustomProperties() {
		// Casts to the internal Component class to reach its string property map. An IComponent of
		// any other class fails here with ClassCastException.
		return ((Component)getComponent()).getProperties();
	}

	@Override
	public Object getThisProperty(ResourceProperties.PropertyName name, PropertyRequest request, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper )
			throws TeamRepositoryException {
		
    	Object value = null;

		// Only three property names are answered by this switch. Every other name goes to the
		// superclass's unsupported-property report.
		switch (name) {
			case JAZZ_SCM_OLDEST_CHILD: {
				// The oldest child is the component's initial baseline. It is wrapped with this
				// proxy as its component, and the nested request is rendered on it.
				BaselineProxy baselineProxy = BaselineProxy.create(component.getInitialBaseline(), this, serviceHelper);
				value = baselineProxy.getProperties(request, proxyPropertyHelper);
				break;
			}
			case JAZZ_SCM_OWNER: value = getOwnerProperties(request, proxyPropertyHelper); break;
			case JAZZ_SCM_VISIBILITY: value = getVisibilityProperties(request, proxyPropertyHelper); break;
			default: {
				value = super.unsupportedPropertyRequest(name);
				break;
			}
		}
		return value;
	}
	
	/**
	 * Comparing components is not supported.
	 */
	@Override
	public PropertyResult compare(IJazzProxy p, PropertyRequest r, IScmRestService2.ProxyPropertyHelper h) throws TeamRepositoryException {
		return super.reportUnsupportedCompareOperation("component");
	}
    
    private PropertyResult getVisibilityProperties(PropertyRequest nestedRequest, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
    	ComponentOwner cOwner = getComponentOwner();
		// Visibility is taken from the owner record's read scope, and the inherited
		// renderReadScope produces the result.
		IReadScope readScope = cOwner.getReadScope();
    	
		return renderReadScope(readScope, nestedRequest, proxyPropertyHelper);
	}
	
	private ComponentOwner getComponentOwner() throws TeamRepositoryException {
		// If the lookup returns null, the field stays null and the next call queries again.
		if ( componentOwner == null ) {
			componentOwner = RestServiceUtil.getComponentOwnerRecord(component, serviceHelper);
		}
		return componentOwner;
	}
	
	private PropertyResult getOwnerProperties(PropertyRequest nestedRequest, IScmRestService2.ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
		PropertyResult result = null;
		ComponentOwner cOwner = getComponentOwner();
		IAuditableHandle owner = cOwner.getOwner();

		// Any owner that is not a contributor handle is cast to a process area handle and rendered
		// through a process area proxy with the same nested request.
		if ( owner instanceof IContributorHandle ) {
			IContributorHandle contributor = (IContributorHandle) owner;
			ContributorProxy contributorProxy = ContributorProxy.create(contributor, serviceHelper);
			result = contributorProxy.getProperties(nestedRequest, proxyPropertyHelper);
		} else {
			IProcessAreaHandle processArea = (IProcessAreaHandle) owner;
			ProcessAreaProxy processAreaProxy = ProcessAreaProxy.create(processArea, serviceHelper);
			result = processAreaProxy.getProperties(nestedRequest, proxyPropertyHelper);
		}
		
		return result;
	}
	
	public String getName() {
		// Reads the name straight from the wrapped component rather than through the property map.
		return component.getName();
	}
}
