/*
 * Builds, by reflection over a configuration class that a subclass supplies, a tree of
 * XMLElementDetails listing which child elements and attributes an advisor's XML may hold, plus a
 * root memento that carries the advisor id and an optional namespace. getChildrenForRootElement
 * caches the parsed tree per advisor id in a static map, so parseConfigClass runs once per id.
 * Fields that ProcessConfigDeserializer says to skip are ignored. Attribute-typed fields become
 * attributes or, when marked PCD_asObject, singleton child elements with one value attribute, and
 * other fields recurse into their own type.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.rtc.common.service.process.AbstractXMLConverter;
import com.ibm.team.scm.common.internal.process.PCD_asObject;
import com.ibm.team.scm.common.internal.process.ProcessConfigDeserializer;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * supports writing out XML children
 */
public abstract class AbstractSCMXMLConverter extends AbstractXMLConverter {


	private static final String VALUE ="value";

	protected static final String XMLNS = "xmlns";
	protected static final String ID = "id";


	/**
	 * Static, so it is shared by every instance and subclass: two converters that return the same
	 * advisor id share one cached tree.
	 */
	private static  Map<String, XMLElementDetails[]> fElementDetailsMap = new HashMap<String, XMLElementDetails[]>(12);
	
	 /**
	  * The id attribute is always set, while xmlns is only written when getAdvisorNS returns
	  * non-null.
	  */
	 protected final  XMLMemento getRootXmlMemento() {
		XMLMemento rootXmlMemento = createPreconditionRootXMLMemento();
     	String advisorID = getAdvisorID();
		rootXmlMemento.putString(ID, advisorID);
     	String advisorNS = getAdvisorNS();
		if (advisorNS != null) {
			rootXmlMemento.putString(XMLNS, advisorNS);
     	}
		return rootXmlMemento;
	}


	protected XMLElementDetails[] getChildrenForRootElement() {
     	String advisorID = getAdvisorID();
     	// A miss parses the configuration class and stores the result; HashMap also accepts a null
     	// advisor id as a key.
     	XMLElementDetails[] xmlElements = fElementDetailsMap.get(advisorID);
		if (xmlElements == null) {
			xmlElements  = parseConfigClass();
			fElementDetailsMap.put(advisorID, xmlElements);
		}
		return xmlElements;
	}


	protected XMLElementDetails[] parseConfigClass() {
		Class configClass = getConfigurationClass();
		List<XMLElementDetails> elementDetails = new ArrayList<XMLElementDetails>();
		for (Field f : configClass.getDeclaredFields()) {
			if (ProcessConfigDeserializer.shouldSkipSerialize(f))
				continue;
			String name = ProcessConfigDeserializer.findSerializationNameFor(f);
			// At the top level only PCD_asObject attribute fields are handled here; every other
			// field, unmarked attribute-typed ones included, goes to parseSubClass.
			if (ProcessConfigDeserializer.isAttributeType(f.getType())
					&& (f.getAnnotation(PCD_asObject.class) != null)) {
				XMLElementDetails detail = new XMLElementDetails(name, true,
						new String[] { VALUE });
				elementDetails.add(detail);
				continue;

			}
			parseSubClass(name, f, elementDetails);
		}
		return elementDetails.toArray(new XMLElementDetails[elementDetails.size()]);
	}



	/**
	 * Appends exactly one XMLElementDetails for parentField, built from that field type's declared
	 * fields; for example a field of type List<Foo> yields a non-singleton element whose
	 * attributes are Foo's plain attribute-typed fields.
	 */
	private void parseSubClass(String elementName,
			Field parentField,
			List<XMLElementDetails> elementDetails ) {
		boolean isSingleton = true;
		Class<?> subClass = parentField.getType();
		if (parentField.getType() == List.class) {
			// Requires a List field to be declared with a type argument, since a raw List has no
			// ParameterizedType to cast to.
			ParameterizedType generic =  (ParameterizedType) parentField.getGenericType();
			Type[] args = generic.getActualTypeArguments();
			if (args == null) {
				return;
			}
			// The first type argument must be a concrete class, not a wildcard or type variable,
			// for this cast to hold.
			subClass = (Class) args[0];
			isSingleton = false;
		}
		List<String> attributes = new ArrayList<String>();
		List<XMLElementDetails> children = new ArrayList<XMLElementDetails>();
		for (Field f : subClass.getDeclaredFields()) {
			if (ProcessConfigDeserializer.shouldSkipSerialize(f))
				continue;
			String name = ProcessConfigDeserializer.findSerializationNameFor(f);
			if (ProcessConfigDeserializer.isAttributeType(f.getType())) {
				if (f.getAnnotation(PCD_asObject.class) != null) {
					XMLElementDetails child = new XMLElementDetails(name, true, new String[] {VALUE});
					children.add(child);
				} else {
					attributes.add(name);
				}
				continue;
			}
			parseSubClass(name, f, children);
		}
		// Children collected during recursion are nested under this element rather than added to
		// the caller's list.
		XMLElementDetails detail = new XMLElementDetails(elementName, isSingleton, 
				attributes.toArray(new String[attributes.size()]), 
				children.toArray(new XMLElementDetails[children.size()]));
		elementDetails.add(detail);
}

	/**
	 * subclasses must implement this
	 * @return the config interface to expose in the XSD, corresponding to the Class
	 * that will be automatically populated.
	 */
	protected abstract Class getConfigurationClass() ;
	protected abstract String getAdvisorID();
	/**
	 * @return null for no default namespace 
	 */
	protected abstract String getAdvisorNS();


	
	}
