/*
 * Decides what the requesting client can handle from the configuration version string it sent,
 * read first for the RTC component and then, in most checks, for the foundation component. Version
 * strings are split into four numeric segments and compared in order against arrays such as
 * CLIENT_CONFIG_403. check walks objects recursively and throws when a symbolic link would reach a
 * client that cannot handle one. The static inTests flag, set through setRunningInTests, overrides
 * every check: the version tests answer true and symbolic link support answers false.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.service.internal.ComponentConfigurationContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.internal.Messages;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class CompatibilityUtil {
	/**
	 * Each constant holds four segments, the length splitConfig always returns, so a required
	 * array passed to the comparisons needs at least four entries.
	 */
	public static final int[] CLIENT_CONFIG_403 = new int[]{4,0,3,0};
	public static final int[] CLIENT_CONFIG_500 = new int[]{5,0,0,0};
	public static final int[] CLIENT_CONFIG_600 = new int[]{6,0,0,0};
	public static final int[] CLIENT_CONFIG_601 = new int[]{6,0,1,0};
	/**
	 * Static, so setting it affects every caller in the process until it is reset.
	 */
	private static boolean inTests = false;
	private static final String RTC_CONFIG="com.ibm.team.rtc"; //$NON-NLS-1$
	private static final String FOUNDATION_CONFIG="com.ibm.team.jazz.foundation"; //$NON-NLS-1$
	private static final String SCM_TESTS="com.ibm.team.scmtest"; //$NON-NLS-1$
	private static final String SYMBOLIC_LINK_TYPENAME = "SymbolicLink"; //$NON-NLS-1$
	private static final String SYMBOLIC_LINK_NSURI = "com.ibm.team.filesystem"; //$NON-NLS-1$
	public static final IItemType SYMBOLIC_LINK_TYPE = ItemUtil
			.itemTypeFor(SYMBOLIC_LINK_TYPENAME, SYMBOLIC_LINK_NSURI);


	public static void setRunningInTests(boolean runningInTests){
		inTests = runningInTests;
	}
	
	/* 2.0 clients do not support symbolic links */
	public static boolean clientSupportsSymbolicLinks(){
		// Only the exact string "2.0" counts as unsupported; a missing configuration, or any other
		// value, is treated as supporting symbolic links.
		if(inTests)
			return false;
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if(config==null)
			return true;
		if( config.equals("2.0") ) //$NON-NLS-1$
			return false;
		return true;
	}

	/**
	 * True only for exactly "3.0"; "3.0.1" or no configuration gives false.
	 */
	public static boolean isPure30Client(){
		if(inTests)
			return true;
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if(config==null)
			return false;
		if( config.equals("3.0") ) //$NON-NLS-1$
			return true;
		return false;
	}

	/**
	 * Accepts exactly "3.0" or "3.0.1"; any other value, or none, gives false.
	 */
	public static boolean is30xClient(){
		if(inTests)
			return true;
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if(config==null)
			return false;
		if( config.equals("3.0") ) //$NON-NLS-1$
			return true;
		if( config.equals("3.0.1") ) //$NON-NLS-1$
			return true;
		return false;
	}

	/**
	 * With no configuration the client is taken as older than 4.0. Only a single-digit major
	 * version is parsed: "3.0.1" gives true, "4.0" false, and "10.0" skips parsing because its
	 * second character is not a dot, so it gives false.
	 */
	public static boolean isPre40xClient(){
		if(inTests)
			return true;
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if(config == null)
			config = ComponentConfigurationContext.requestingConfiguration(FOUNDATION_CONFIG);
		if(config==null)
			return true;
		// parse strings of the form x.x.x
		if (config.length() > 2 && config.charAt(1) == '.') { 
			try {
				int major = Integer.valueOf(config.substring(0, 1));
				if (major > 3 || config.charAt(1) != '.')
					return false;
				return true;
			} catch (NumberFormatException e) {
				// if config not in expected form, return false
			}
		}
		return false;
	}
	
	/**
	 * Same parsing as isPre40xClient with a cut at 5: "4.0.6" gives true, "5.0" false, a missing
	 * configuration true, and a non-numeric first character false.
	 */
	public static boolean isPre50Client(){
		if(inTests)
			return true;
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if(config == null)
			config = ComponentConfigurationContext.requestingConfiguration(FOUNDATION_CONFIG);
		if(config==null)
			return true;
		// parse strings of the form x.x.x
		if (config.length() > 2 && config.charAt(1) == '.') { 
			try {
				int major = Integer.valueOf(config.substring(0, 1));
				if (major >= 5)
					return false;
				return true;
			} catch (NumberFormatException e) {
				// if config not in expected form, return false
			}
		}
		return false;
	}

	// assumes client version numbers have the form: x.x.x.x where the last .x is optional
	public static boolean
	isPreClientLevel(int[] required)
	{
		if(inTests)
			return true;
		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if(config == null)
			config = ComponentConfigurationContext.requestingConfiguration(FOUNDATION_CONFIG);
		if(config==null)
			return true;
		int[] client = splitConfig(config);
		for (int i=0; i<client.length; ++i) {
			if (client[i] > required[i])
				return false;
			else if (client[i] < required[i])
				return true;
		}
		return false;
	}

	// When checking the entire config map the scmtests config takes precedence, then RTC, then foundation
	public static boolean
	isPreClientLevel(int[] required, Map<String, String> clientConfiguration)
	{
		// Reads the given map rather than the request context, so the map must not be null; when
		// none of the three keys is present the client counts as older.
		if(inTests)
			return true;
		String config = clientConfiguration.get(SCM_TESTS);
		if(config==null)
			config = clientConfiguration.get(RTC_CONFIG);
		if(config==null)
			config = clientConfiguration.get(FOUNDATION_CONFIG);
		if(config==null)
			return true;
		int[] client = splitConfig(config);
		for (int i=0; i<client.length; ++i) {
			if (client[i] > required[i])
				return false;
			else if (client[i] < required[i])
				return true;
		}
		return false;
	}

	/**
	 * Always returns four segments: missing ones stay 0, extra ones are ignored, and a non-numeric
	 * segment becomes 0, so "6.0.1" gives {6,0,1,0} and "5.0.2a" gives {5,0,0,0}.
	 */
	private static int[] splitConfig(String configVersion)
	{
		int[] segments = new int[4];
		// parse strings of the form x.x.x.x or x.x.x or x.x
		String[] config = configVersion.split("\\.");
		for (int i=0; i<config.length && i<segments.length; ++i) {
			try {
				segments[i] = Integer.valueOf(config[i]);
			}
			catch (NumberFormatException e) {
				// a non-numeric segment is left as 0
			}
		}
		return segments;
	}

	/**
	 * Nothing is checked for clients that support symbolic links. EObjects, collections and arrays
	 * are searched recursively; any other object, including null, is ignored.
	 */
	public static void check(Object o) throws TeamRepositoryException{
		if(clientSupportsSymbolicLinks())
			return;
		if(o==null)
			return;
		if(o instanceof EObject){
			EObject obj = (EObject)o;
			checkEObject(obj);
		}else if(o instanceof Collection) {
			Collection c = (Collection)o;
			for (Object obj:c){
				check(obj);
			}
		}else if(o instanceof Object[]){
			Object[] array = (Object[])o;
			for (Object obj : array){ 
				check(obj);
			}
		}
	}
	
	/**
	 * A versionable handle is tested for the symbolic link type. A managed item that is not a
	 * change set stops here, so only change sets and EObjects that are not managed items have
	 * every structural feature value passed back to check.
	 */
	private static void checkEObject(EObject eObject) throws TeamRepositoryException {
		if(eObject instanceof IVersionableHandle){
			checkItems((IVersionableHandle) eObject);			
		}
		if(eObject instanceof IManagedItemHandle){
			IManagedItemHandle managed = (IManagedItemHandle) eObject;
			if(managed.getItemType() != IChangeSet.ITEM_TYPE)
				return;
		}			
		EClass clazz = eObject.eClass();
		EStructuralFeature feature = null;	
		List iFeatures = clazz.getEAllStructuralFeatures();

		for (int j = 0; j < iFeatures.size(); j++) {
			feature = (EStructuralFeature) iFeatures.get(j);
			Object f = eObject.eGet(feature);
			check(f);
		}
	}			

	/**
	 * Throws on the first item whose type is the symbolic link type; the type is compared by
	 * identity with SYMBOLIC_LINK_TYPE.
	 */
	public static void checkItems(IVersionableHandle... items) throws TeamRepositoryException
	{
		if (clientSupportsSymbolicLinks())
			return;
	
		for (IVersionableHandle item: items)
		{
			if(item.getItemType() == SYMBOLIC_LINK_TYPE) {
				throw new TeamRepositoryException(Messages.getString("CompatabilityUtil.0")); //$NON-NLS-1$
			}
		}
	}
	
    /**
     * Returns the registered component configurations formatted as an HTTP header value, or null
     * when the registry returns no list.
     */
    public static String getComponentConfiguration() {
		List<ComponentConfiguration> componentConfigurations = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurations();
		if (componentConfigurations == null)
			return null;
		
		return ComponentConfigurationRegistry.formatConfigurationsForHttpHeader(componentConfigurations);		
	}
    
    
	/* unlike isPreClientLevel, an unknown client configuration is not treated as an older client */
	public static boolean isKnownPreClientLevel(int[] required){
		// A known version is compared exactly as in isPreClientLevel; inTests still forces true.
		if(inTests)
			return true;

		String config = ComponentConfigurationContext.requestingConfiguration(RTC_CONFIG);
		if(config == null)
			config = ComponentConfigurationContext.requestingConfiguration(FOUNDATION_CONFIG);
		
		if(config==null)
			return false;

		int[] client = splitConfig(config);

		for (int i=0; i<client.length; ++i) {
			if (client[i] > required[i])
				return false;
			else if (client[i] < required[i])
				return true;
		}
		return false;
	}	    
    
	
}
