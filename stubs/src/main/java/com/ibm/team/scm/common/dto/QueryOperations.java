// Stand-in for the source-control API library: the operation and attribute names of the generic
// query nodes.
package com.ibm.team.scm.common.dto;

public class QueryOperations {
    public static final String OPERATION_AND = "and"; //$NON-NLS-1$
    public static final String OPERATION_OR = "or"; //$NON-NLS-1$
    public static final String OPERATION_EQUALS = "equals"; //$NON-NLS-1$
    public static final String OPERATION_MATCHES = "matches"; //$NON-NLS-1$
    public static final String OPERATION_CONTAINS = "contains"; //$NON-NLS-1$
    public static final String OPERATION_HAS_ATTRIBUTE = "hasAttribute"; //$NON-NLS-1$
    public static final String OPERATION_HAS_READ_ACCESS = "hasReadAccess"; //$NON-NLS-1$
    public static final String OPERATION_BASELINE = "baseline"; //$NON-NLS-1$
    public static final String OPERATION_FOR_COMPONENT = "forComponent"; //$NON-NLS-1$
    public static final String OPERATION_FOR_STREAM = "forStream"; //$NON-NLS-1$
    public static final String OPERATION_FOR_WORKSPACE = "forWorkspace"; //$NON-NLS-1$
    public static final String OPERATION_IN_PROJECT_AREA = "inProjectArea"; //$NON-NLS-1$
    public static final String OPERATION_IN_TEAM_AREA = "inTeamArea"; //$NON-NLS-1$
    public static final String OPERATION_IN_SNAPSHOT = "inSnapshot"; //$NON-NLS-1$
    public static final String OPERATION_IN_STREAM = "inStream"; //$NON-NLS-1$
    public static final String OPERATION_IN_WORKSPACE = "inWorkspace"; //$NON-NLS-1$
    public static final String OPERATION_WORKSPACE_FLOW_FILTER = "workspaceFlowFilter"; //$NON-NLS-1$
    public static final String OPERATION_WORKSPACE_MODIFIEDIN_DATERANGE_FILTER = "workspaceModifiedInDateRangeFilter"; //$NON-NLS-1$
    public static final String OPERATION_WORKSPACE_NAME_FILTER = "workspaceNameFilter"; //$NON-NLS-1$
    public static final String OPERATION_WORKSPACE_OWNER_FILTER = "workspaceOwnerFilter"; //$NON-NLS-1$
    public static final String OPERATION_WORKSPACE_OWNER_NAME_FILTER = "workspaceOwnerNameFilter"; //$NON-NLS-1$
    public static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
    public static final String TAGS_NAME = "tags"; //$NON-NLS-1$

    private QueryOperations() {
    }
}
