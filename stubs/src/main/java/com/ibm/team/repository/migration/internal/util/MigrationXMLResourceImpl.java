// Stand-in for the host platform: the XML resource in which the migration reads exported items.
package com.ibm.team.repository.migration.internal.util;

import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

public class MigrationXMLResourceImpl extends XMLResourceImpl {
}
