/*
 * Defines the fully qualified names of the SCM caches as constants. Each name is built from one
 * shared package-style prefix.
 */
package com.ibm.team.scm.service.internal.caches;

public class ScmCacheNames {

	/**
	 * Prepending this prefix to each suffix keeps every SCM cache name under a single namespace.
	 */
	private static final String PREFIX = "com.ibm.team.scm"; //$NON-NLS-1$
	
	public static final String AUTH_TOKEN_CACHE_NAME = PREFIX + ".auth.token.cache"; //$NON-NLS-1$
	public static final String VQR_CACHE_NAME = PREFIX + ".vqr.cache"; //$NON-NLS-1$
	
	public static final String COMPONENT_OWNER_CACHE = PREFIX + ".component.owner.cache";
	public static final String CONTRIBUTOR_SCM_RECORD_CACHE = PREFIX + ".contrib.record.cache";//Cache from Contributor to ContributorSCMRecords
	public static final String WORKSPACE_COMPONENT_ENTRY_CACHE = PREFIX + ".workspace.component.entry.cache";
	public static final String COMPONENT_VERSIONABLE_PERMISSIONS_ENTRY_CACHE = PREFIX + ".component.versionable.permissions.entry.cache";
	public static final String BASELINE_IDS_CACHE = PREFIX + ".baseline.ids.cache";
	public static final String SUSPENDED_CACHE = PREFIX + ".suspended.set.cache";
	public static final String COMPONENT_STATE_CACHE = PREFIX + ".component.state.cache";
	
	public static final String WORKSPACE_TO_COMPONENT_ENTRIES_CACHE = PREFIX + ".workspace.component.entries.cache";
	
	public static final String HISTORY_GRAPH_NODE_CACHE = PREFIX + ".history.graph.node.cache";
	public static final String HISTORY_MIGRATION_NODE_CACHE = PREFIX + ".history.migration.node.cache";
}
