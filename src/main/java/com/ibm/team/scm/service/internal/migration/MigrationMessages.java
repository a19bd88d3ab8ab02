/*
 * Holds the localized texts of the SCM migration and its verifier as public static fields. Eclipse
 * NLS fills these fields from the messages bundle when the class loads, matching each field by
 * name to a bundle key. getString offers lookup by key at run time through ClientMessages, using
 * the private SELF instance.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

import org.eclipse.osgi.util.NLS;

public class MigrationMessages {
	static {
		// Naming BUNDLE_NAME before its declaration works because it is a compile-time constant
		// string, inlined instead of read during initialization.
		NLS.initializeMessages(MigrationMessages.BUNDLE_NAME, MigrationMessages.class);
	}

	private static final String BUNDLE_NAME = "com.ibm.team.scm.service.internal.migration.messages"; //$NON-NLS-1$

	private static MigrationMessages SELF = new MigrationMessages();
	
	/**
	 * Each field name must equal a key in the bundle for NLS to assign it.
	 */
	public static String verifierAdminServiceException;
	public static String verifierComponentFetchException;
	public static String verifierComponentQueryException;
	public static String verifierCorruptChangeHistory;
	public static String verifierCorruptHistoryEntry;
	public static String verifierCorruptUnexpectedEndOfHistory;
	public static String verifierDetermineComponentSubset;
	public static String verifierEndVersionableStates;
	public static String verifierHistoryException;
	public static String verifierItemNotFoundException;
	public static String verifierMigratedHistoryException;
	public static String verifierMissingCEGraphNode;
	public static String verifierCEChangeHistoryId;
	public static String verifierMissingContentHash;
	public static String verifierMissingItem;
	public static String verifierMissingQueryRecord;
	public static String verifierNotWorkspaceOrStream;
	public static String verifierQueryCloseException;
	public static String verifierQueryRowException;
	public static String verifierStart;
	public static String verifierStartingComponent;
	public static String verifierStartVersionableStates;
	public static String verifierStreamComplete;
	public static String verifierUnknownOwnerType;
	public static String verifierValidatedWorkspaces;
	public static String verifierVerifyChangeHistory;
	public static String verifierVerifyingComponentHistory;
	public static String verifierVerifyingComponents;
	public static String verifierWorkpsaceGraphNode;
	public static String verifierWorkspaceException;
	public static String verifierWorkspaceQueryException;
	
	public static String verifyHistoricEntryIndex;
	public static String verifyHistoricEntry;
	public static String verifyConfiguration;
	
	public static String migrationMissingGraphNodeForBaseline;
	public static String migrationUnableToFetchComponent;
	public static String migrationMissingGraphNodeForCE;
	public static String migrationUnmigratedItems;
	public static String migrationMissingItem;
	public static String migrationUnmigratedHistoryStates;
	public static String migrationProcessedNStates;
	public static String migrationMissingTypeHandler;
	public static String migrationProgress;
	public static String migrationProgressNoTotal;
	
	
	
	/**
	 * Private, so the SELF instance passed to ClientMessages is the only one.
	 */
	private MigrationMessages() {
	}

	public static String getString(String key) {
		try {
			return ClientMessages.getString(SELF,BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key yields the key wrapped in exclamation marks, so "retry" gives
			// "!retry!" instead of an exception.
			return '!' + key + '!';
		}
	}
}
