/*
 * Holds the extended attribute definitions of a process area and answers per-name queries for
 * checkin behavior and default value. The constructor copies each immutable entry into a map keyed
 * by name, so a later entry with the same name replaces an earlier one. Lookups for an unknown
 * name return null rather than throwing.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessArea;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtendedAttributeDefinition {
	
	/**
	 * The only type name supportedType accepts, and the match is case-sensitive.
	 */
	public static final String STRING = "String"; //$NON-NLS-1$
	//DO_NOT_CREATE: will not create the attribute for new file versions, the value will just be null
	//for new file versions. Modifiability does not apply as nothing is captured
	
	public enum CheckinBehavior {
		DO_NOT_CREATE,
		COPY_FROM_PREVIOUS_VERSION,
		USE_DEFAULT_VALUE,
		;
	}
	
	public static class ExtendedAttributeDefinitionEntry {

		private final String name;
		private final String type;
		private final String isModifiable;
		private final String defaultValue;
		private final CheckinBehavior checkinBehavior;
		
		/**
		 * Values are stored as given with no null checks, and isModifiable is kept as a string.
		 */
		public ExtendedAttributeDefinitionEntry(String name, String type, String isModifiable, CheckinBehavior inCheckinBahavior, String inDefaultValue) {
			super();
			checkinBehavior = inCheckinBahavior;
			this.name = name;
			this.type = type;
			this.isModifiable = isModifiable;
			this.defaultValue = inDefaultValue;
		}

		/**
		 * Return the name of this extended attribute 
		 */
		public String getName() {
			return name;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public CheckinBehavior getCheckinBehavior() {
			return checkinBehavior;
		}

		/**
		 * Two entries are equal only when all five fields match, with null matching only null, and
		 * the exact-class check keeps subclass instances unequal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExtendedAttributeDefinitionEntry other = (ExtendedAttributeDefinitionEntry) obj;
			if (checkinBehavior == null) {
				if (other.checkinBehavior != null)
					return false;
			} else if (!checkinBehavior.equals(other.checkinBehavior))
				return false;
			if (defaultValue == null) {
				if (other.defaultValue != null)
					return false;
			} else if (!defaultValue.equals(other.defaultValue))
				return false;
			if (isModifiable == null) {
				if (other.isModifiable != null)
					return false;
			} else if (!isModifiable.equals(other.isModifiable))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}
		
	}
	
	private final IProcessArea projectArea;
	/**
	 * Keyed by entry name; getAllDefinedAttributes returns this map's key view, which is backed by
	 * the same map the lookups read.
	 */
	private final Map<String, ExtendedAttributeDefinitionEntry> definitions = new HashMap<String, ExtendedAttributeDefinitionEntry>();

	public ExtendedAttributeDefinition(List<ExtendedAttributeDefinitionEntry> definitions, IProcessArea projectArea) {
		// For duplicate names the entry latest in list order wins, and a null list throws
		// NullPointerException here.
		for (ExtendedAttributeDefinitionEntry attrDef : definitions) {
			this.definitions.put(attrDef.getName(), attrDef);
		}
		this.projectArea = projectArea;
	}
	
	public Set<String> getAllDefinedAttributes() {
		return definitions.keySet();
	}
	
	public IProcessArea getPrcessArea() {
        return projectArea;
    }
	
	/**
	 * Returns null both for an unknown name and for a known entry built with a null behavior.
	 */
	public CheckinBehavior getCheckinBehavior(String attrName) {
		ExtendedAttributeDefinitionEntry attrDef = definitions.get(attrName);
		if (attrDef != null) {
			return attrDef.getCheckinBehavior();
		}
		return null;
	}
	
	public String getDefaultValue(String attrName) {
		ExtendedAttributeDefinitionEntry attrDef = definitions.get(attrName);
		if (attrDef != null) {
			return attrDef.getDefaultValue();
		}
		return null;
	}

	public static boolean supportedType(String type) {
		// Calls equals on the argument, so a null type throws NullPointerException and "string" in
		// lowercase is rejected.
		return type.equals(STRING);
	}
	
	
}
