/*
 * Turns a generic SCM query tree into a predicate and parameter list over the workspace query
 * model, then runs it as an item query. The constructor fills a map from operation names to
 * handlers, and each handler builds one piece of the predicate. Every handler creates its
 * placeholders through the shared parameter factory and appends values to its list in that same
 * order, so placeholders and values line up. generateQuery lets the superclass walk the tree, then
 * ANDs a stream or non-stream restriction chosen by the kind. executeQuery orders the query by
 * modification time and runs it with a post-query read-access filter.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel.ProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel.TeamAreaQueryModel;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel.ItemHandleQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.ISubQueryNode;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.WorkspaceEnum;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel.WorkspaceQueryModel;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.query.ScmQueryOperationLibrary.QueryArgumentAccessHelper;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils.PostQueryHandler;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryExpression;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryParameterFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * One instance serves one WorkspaceEnum kind, and its handler map is fixed when it is constructed.
 * The kind limits results to streams, to plain workspaces, or neither. It also changes how the
 * owner-name and project-area read scopes are interpreted.
 */
public class WorkspaceQueryHandler extends AbstractScmQueryHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {

    /**
     * These visibility strings are accepted by the read-scope handler, next to the older values
     * such as "public_scope". Each pair of values leads to the same branch.
     */
    public static final String VISIBILITY_PUBLIC = "public"; //$NON-NLS-1$
    public static final String VISIBILITY_PRIVATE = "private"; //$NON-NLS-1$
    public static final String VISIBILITY_PROJECT_AREA = "projectarea"; //$NON-NLS-1$
    public static final String VISIBILITY_TEAM_AREA = "teamarea"; //$NON-NLS-1$
    public static final String VISIBILITY_ACCESS_GROUP = "accessgroup"; //$NON-NLS-1$

    /**
     * STREAMS_LITERAL and WORKSPACES_LITERAL each trigger a restriction. Any other value leaves
     * stream and non-stream items mixed, so the owner-name filter then matches both owner kinds.
     */
    private final WorkspaceEnum kind;

    /**
     * Only supplies the name field to the library's equality base class, so equality on name
     * compares the case-sensitive name, not normalizedName.
     */
    private static class WorkspaceEQwithNameOperationHandler extends ScmQueryOperationLibrary.AbstractEQwithNameOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {
        @Override
        public IStringField getNameModel(WorkspaceQueryModel model) {
            return model.name();
        }
    }

    /**
     * Expects exactly two arguments: the target workspace of a flow and an integer flags value. It
     * matches workspaces that have a flow entry with that target and those flags.
     */
    private static class WorkspaceFlowFilterOperationHandler implements QueryOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {
        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                BaseWorkspaceQueryModel.WorkspaceQueryModel model, QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_WORKSPACE_FLOW_FILTER,
                    args, 2);

            IWorkspaceHandle flow = (IWorkspaceHandle) children.getAsItemHandle(0);
            // The flags are compared with _eq, not as a bit mask. A value of 3 matches only flow
            // entries whose flags are exactly 3, not entries with flags 1 or 2.
            int kind = children.getAsInteger(1);

            IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            // The read check runs before any predicate is built, so a caller without read access
            // on the target gets the validator's exception and no query. A null flow skips the
            // check but is still bound as the first parameter.
            if (flow != null) {
                validator.checkReadAccess(flow);
            }

            // Both conditions apply to the same flows entry. The placeholders are created target
            // first, then flags, and paramList must keep that order.
            IPredicate subPredicate = model.flows().targetWorkspace()._eq(parameterFactory.newItemHandleArg())
                    ._and(model.flows().flags()._eq(parameterFactory.newIntegerArg()));

            List<Object> paramList = new LinkedList<Object>();
            paramList.add(flow);
            paramList.add(kind);

            return new QueryExpression(subPredicate, paramList);
        }


    }

    private static class WorkspaceInProjectAreaOperationHandler extends
            ScmQueryOperationLibrary.AbstractInProjectAreaOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {
        @Override
        public ItemHandleQueryModel getFieldQueryModel(WorkspaceQueryModel model) {
            return model.owner();
        }
    }

    private static class WorkspaceInTeamAreaOperationHandler extends
            ScmQueryOperationLibrary.AbstractInTeamAreaOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {
        @Override
        public ItemHandleQueryModel getFieldQueryModel(WorkspaceQueryModel model) {
            return model.owner();
        }
    }

    /**
     * Expects two timestamps, start and end. Both bounds are exclusive because they use _gt and
     * _lt. A null timestamp, or one at epoch zero, means that bound is absent.
     */
    private static class WorkspaceModifiedInDateRangeOperationHandler implements QueryOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {

        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                BaseWorkspaceQueryModel.WorkspaceQueryModel model, QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_WORKSPACE_MODIFIEDIN_DATERANGE_FILTER,
                    args, 2);

            Timestamp start = children.getAsTimestamp(0);
            Timestamp end = children.getAsTimestamp(1);

            IPredicate subPredicate1 = null;
            List<Object> paramList = new LinkedList<Object>();
            // Example: with start at epoch 0 and end at time T, only the "modified < T" predicate
            // is built, and the list holds just T.
            if (start != null && start.getTime() != 0) {
                subPredicate1 = model.modified()._gt(parameterFactory.newDateTimeArg());
                paramList.add(start);
            }

            IPredicate subPredicate2 = null;
            if (end != null && end.getTime() != 0) {
                subPredicate2 = model.modified()._lt(parameterFactory.newDateTimeArg());
                paramList.add(end);
            }

            // When neither bound is usable, the final return yields a null predicate with an empty
            // list, so the node adds no condition.
            if (subPredicate1 != null && subPredicate2 != null) {
                return new QueryExpression(subPredicate1._and(subPredicate2), paramList);
            } else if (subPredicate1 != null) {
                return new QueryExpression(subPredicate1, paramList);
            }
            return new QueryExpression(subPredicate2, paramList);
        }
    }

    /**
     * Expects three arguments: the name, an exact flag and an ignore-case flag. Case-sensitive
     * searches compare the name field. Case-insensitive searches normalize the input and compare
     * the normalizedName field with plain _eq or _like. For non-exact matches, the backslash is
     * the escape character.
     */
    private static class WorkspaceNameFilterOperationHandler implements QueryOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {

        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                BaseWorkspaceQueryModel.WorkspaceQueryModel model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler,
                IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_WORKSPACE_NAME_FILTER,
                    args, 3);

            String name = children.getAsString(0);
            boolean isExact = children.getAsBoolean(1);
            boolean ignoreCase = children.getAsBoolean(2);

            List<Object> paramList = new LinkedList<Object>();
            IPredicate itemNamePredicate = null;
            // An empty name leaves the predicate null and the parameter list empty, so this node
            // filters nothing.
            if (!name.equals("")) { //$NON-NLS-1$
                if (!ignoreCase) {
                    if (isExact) {
                        itemNamePredicate = model.name()._eq(parameterFactory.newStringArg());
                    } else {
                        itemNamePredicate = model.name()._like(parameterFactory.newStringArg(), '\\');
                        // Clients below the 6.0.1 configuration level get prefix matching: "dev"
                        // becomes "dev%". Newer clients have the pattern built by
                        // convertToQueryPattern instead.
                        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                            name = name + "%"; //$NON-NLS-1$
                        } else {
                            name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name,
                                    false, true);
                        }
                    }
                } else {
                    // Normalization runs before the pattern is built, so the appended "%" or the
                    // converted pattern is applied to the normalized text.
                    name = getNormalizedName(name);
                    if (isExact) {
                        itemNamePredicate = model.normalizedName()._eq(parameterFactory.newStringArg());
                    } else {
                        itemNamePredicate = model.normalizedName()._like(parameterFactory.newStringArg(), '\\');
                        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                            name = name + "%"; //$NON-NLS-1$
                        } else {
                            name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name,
                                    false, true);
                        }
                    }
                }
                // A single value is bound in every non-empty case, which matches the single
                // placeholder each branch creates.
                paramList.add(name);
            }

            return new QueryExpression(itemNamePredicate, paramList);
        }
    }

    /**
     * Matching runs on normalizedName, so comparisons use the normalized form, unlike the equality
     * handler, which uses name.
     */
    private static class WorkspaceNameMatchesOperationHandler extends
    ScmQueryOperationLibrary.AbstractNameMatchesOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {
        @Override
        public IStringField getNameModel(WorkspaceQueryModel model) {
            return model.normalizedName();
        }
    }

    /**
     * Each argument is an owner item handle. The handles are gathered in argument order and turned
     * into one IN-list condition on the owner field. The helper is created with -1 as the expected
     * count, and args.size() drives the loop.
     */
    private static class WorkspaceOwnerFilterOperationHandler implements QueryOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {

        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                BaseWorkspaceQueryModel.WorkspaceQueryModel model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {

            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_WORKSPACE_OWNER_FILTER,
                    args, -1);

            // With no arguments, argument 0 is still requested from the helper before null is
            // returned. Whatever the helper does with a missing argument therefore happens first,
            // and if it returns, the node adds no condition.
            if (args.isEmpty()) {
                children.getAsItemHandle(0);
                return null;
            } else {
                List<IItemHandle> newArgs = new ArrayList<IItemHandle>();
                for (int i = 0; i < args.size(); i++) {
                    newArgs.add(children.getAsItemHandle(i));
                }
                IScmQueryService scmQueryService = rtc.service(IScmQueryService.class);
                return QueryUtils.createInListCondition(parameterFactory, model.owner(), newArgs, scmQueryService);
            }
        }
    }

    /**
     * This is a non-static inner class because it reads the enclosing handler's kind. Owners are
     * resolved as contributors (workspace owners) or process areas (stream owners). Names are
     * compared on whichever target side the kind allows.
     */
    private class WorkspaceOwnerNameFilterOperationHandler implements QueryOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {

        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args,
                BaseWorkspaceQueryModel.WorkspaceQueryModel model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {

            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_WORKSPACE_OWNER_NAME_FILTER,
                    args, 3);

            boolean matchWorkspaces = true;
            boolean matchStreams = true;

            // STREAMS_LITERAL keeps only the process-area side and WORKSPACES_LITERAL keeps only
            // the contributor side. Any other kind ORs both sides.
            if (kind.equals(WorkspaceEnum.STREAMS_LITERAL)) {
                matchWorkspaces = false;
            } else if (kind.equals(WorkspaceEnum.WORKSPACES_LITERAL)) {
                matchStreams = false;
            }

            List<Object> paramList = new LinkedList<Object>();
            IPredicate ownerNamePredicate = null;
            String name = children.getAsString(0);
            boolean isExact = children.getAsBoolean(1);
            boolean ignoreCase = children.getAsBoolean(2);

            // Three modes exist. Exact and case-sensitive uses _eq. Non-exact and case-sensitive
            // uses _like on a pattern. Ignore-case always uses _ignoreCaseLike on a pattern, and
            // the exact flag is not consulted in that branch.
            if (!ignoreCase) {
                if (isExact) {
                    if (matchWorkspaces && matchStreams) {
                        ownerNamePredicate = model.owner()._target(ContributorQueryModel.ROOT).name()._eq(parameterFactory.newStringArg())._or(
                                model.owner()._target(ProcessAreaQueryModel.ROOT).name()._eq(parameterFactory.newStringArg()));
                        // The OR predicate holds two placeholders, so the same name is bound
                        // twice, contributor side first.
                        paramList.add(name);
                        paramList.add(name);
                    } else if (matchWorkspaces) {
                        ownerNamePredicate = model.owner()._target(ContributorQueryModel.ROOT).name()._eq(parameterFactory.newStringArg());
                        paramList.add(name);
                    } else if (matchStreams) {
                        ownerNamePredicate = model.owner()._target(ProcessAreaQueryModel.ROOT).name()._eq(parameterFactory.newStringArg());
                        paramList.add(name);
                    }
                } else {
                    // Example: for a pre-6.0.1 client, "bob" becomes "bob%", so owners whose names
                    // start with "bob" match.
                    if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                        name = name + "%"; //$NON-NLS-1$
                    } else {
                        name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name,
                                false, true);
                    }
                    if (matchWorkspaces && matchStreams) {
                        ownerNamePredicate = model.owner()._target(ContributorQueryModel.ROOT).name()._like(
                                parameterFactory.newStringArg(), '\\')
                                ._or(model.owner()._target(ProcessAreaQueryModel.ROOT).name()._like(parameterFactory.newStringArg(), '\\'));
                        paramList.add(name);
                        paramList.add(name);
                    } else if (matchWorkspaces) {
                        ownerNamePredicate = model.owner()._target(ContributorQueryModel.ROOT).name()._like(
                                parameterFactory.newStringArg(), '\\');
                        paramList.add(name);
                    } else if (matchStreams) {
                        ownerNamePredicate = model.owner()._target(ProcessAreaQueryModel.ROOT).name()._like(parameterFactory.newStringArg(), '\\');
                        paramList.add(name);
                    }
                }
            } else {
                // The name is not normalized here. Case insensitivity comes entirely from
                // _ignoreCaseLike on the owner's name field.
                if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                    name = name + "%"; //$NON-NLS-1$
                } else {
                    name = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(name,
                            false, true);
                }
                if (matchWorkspaces && matchStreams) {
                    ownerNamePredicate = model.owner()._target(ContributorQueryModel.ROOT).name()._ignoreCaseLike(parameterFactory.newStringArg(),
                            '\\')._or(
                                    model.owner()._target(ProcessAreaQueryModel.ROOT).name()._ignoreCaseLike(parameterFactory.newStringArg(), '\\'));
                    paramList.add(name);
                    paramList.add(name);
                } else if (matchWorkspaces) {
                    ownerNamePredicate = model.owner()._target(ContributorQueryModel.ROOT).name()._ignoreCaseLike(parameterFactory.newStringArg(),
                            '\\');
                    paramList.add(name);
                } else if (matchStreams) {
                    ownerNamePredicate = model.owner()._target(ProcessAreaQueryModel.ROOT).name()._ignoreCaseLike(parameterFactory.newStringArg(), '\\');
                    paramList.add(name);
                }
            }

            return new QueryExpression(ownerNamePredicate, paramList);
        }
    }

    /**
     * The first argument names a read scope. An optional second argument gives context, either a
     * UUID or a name pattern. The handler turns the scope into a permission mode, a set of context
     * ids, owner item types and explicit owners, and createReadScopePredicate combines them.
     */
    private class WorkspaceReadScopeFilterOperationHandler implements QueryOperationHandler<BaseWorkspaceQueryModel.WorkspaceQueryModel> {

        @Override
        public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, WorkspaceQueryModel model,
                QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

            // At least the scope argument is required, so an empty list fails at once instead of
            // failing later inside the helper.
            if (args.isEmpty()) {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_12")); //$NON-NLS-1$
            }

            IScmQueryService scmQueryService = rtc.service(IScmQueryService.class);

            QueryArgumentAccessHelper children = new QueryArgumentAccessHelper(QueryOperations.OPERATION_HAS_READ_ACCESS,
                    args, -1);

            List<IAuditableHandle> owners = new ArrayList<IAuditableHandle>();
            Set<UUID> context = new HashSet<UUID>(1);
            List<IItemType> ownerTypes = new ArrayList<IItemType>(2);
            UUID contextArg = null;
            String contextString = null;
            // The second argument is tried as a UUID first and only then as a string. If both
            // accessors throw, both stay null and the branches act as if no context was given.
            if (args.size() > 1) {
                try {
                    contextArg = children.getAsUUID(1);
                } catch (TeamRepositoryException e) {
                    // not a UUID then
                }
                if (contextArg == null) {
                    try {
                        contextString = children.getAsString(1);
                    } catch (TeamRepositoryException e) {
                        // not a String then
                    }
                }
            }

            // The mode stays 0 unless the team-area branch sets 1 or the access-group branch sets
            // 2. It is passed on as a one-element list.
            int permissionMode = 0;
            String readAccess = children.getAsString(0);
            // The public scope adds the public marker context and restricts owners to
            // contributors.
            if (readAccess.equals("public_scope") || readAccess.equals(VISIBILITY_PUBLIC)) { //$NON-NLS-1$
                context.add(ReadScopeUtils.CUSTOM_PUBLIC);
                ownerTypes.add(IContributor.ITEM_TYPE);

            } else if (readAccess.equals("private_scope") || readAccess.equals(VISIBILITY_PRIVATE)) { //$NON-NLS-1$
                // The private scope adds only the private marker context, with no owner types and
                // no owners.
                context.add(ReadScopeUtils.CUSTOM_PRIVATE);

            } else if (readAccess.equals("team_area_private_scope") || readAccess.equals(VISIBILITY_TEAM_AREA)) { //$NON-NLS-1$
                // A null entry goes into the context set. The owners are one team area built from
                // the UUID, or every non-archived team area matching the name pattern. Without
                // context the owner list stays empty.
                permissionMode = 1;
                context.add(null);

                if (contextArg != null) {
                    owners.add((ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(contextArg, null));

                } else if (contextString != null) {
                    List<ITeamAreaHandle> teamAreas = findTeamAreas(contextString, rtc);
                    owners.addAll(teamAreas);
                }
            } else if (readAccess.equals("process_area_scope") || //$NON-NLS-1$
                    (readAccess.equals(VISIBILITY_PROJECT_AREA) && getKind().equals(WorkspaceEnum.STREAMS_LITERAL))) {
                // requested read scope for process area or project area restrict search to streams only
                context.add(null);
                // "projectarea" is read as this process-area scope only for stream queries. Owners
                // may be project areas or team areas.
                ownerTypes.add(IProjectArea.ITEM_TYPE);
                ownerTypes.add(ITeamArea.ITEM_TYPE);

                List<IProjectAreaHandle> projectAreas = null;
                if (contextArg != null) {
                    // fetchProcessArea may return a team area, but only a project area is kept. A
                    // team-area UUID leaves projectAreas null and adds no owners.
                    IProcessArea processArea = fetchProcessArea(contextArg, rtc);
                    if (processArea != null && processArea instanceof IProjectArea) {
                        projectAreas = Collections.singletonList((IProjectAreaHandle) processArea);
                    }
                } else if (contextString != null) {
                    // Items are fetched here (true) because their full state is needed to list
                    // each project area's team areas.
                    projectAreas = findProjectAreas(contextString, true, rtc);
                }

                if (projectAreas != null) {
                    for (IProjectAreaHandle areaHandle : projectAreas) {
                        // Handles without full state are skipped and add no owners. For each
                        // remaining project area, the area itself and its team areas become
                        // owners.
                        if (areaHandle.hasFullState()) {
                            IProjectArea area = (IProjectArea) areaHandle.getFullState();
                            owners.add((IAuditableHandle) area.getItemHandle());
                            owners.addAll(area.getTeamAreas());
                        }
                    }
                }
            } else if (readAccess.equals("access_group_scope") || readAccess.equals(VISIBILITY_ACCESS_GROUP)) { //$NON-NLS-1$
                // contextString is non-null only when no UUID was parsed, so findAccessGroups
                // returns null whenever a UUID is given.
                permissionMode = 2;
                IAccessGroup[] groups = findAccessGroups(contextString, rtc);

                // A UUID is used as the group context directly. Otherwise the context ids of all
                // matching groups are used. With neither, NON_NULL_CONTEXT is used.
                if (contextArg != null) {
                    context.add(contextArg);

                } else if (groups != null && groups.length > 0) {
                    for (IAccessGroup group : groups) {
                        context.add(group.getGroupContextId());
                    }
                } else {
                    context.add(ReadScopeUtils.NON_NULL_CONTEXT);
                }

            } else if (readAccess.equals("contributor_deferring_scope") || //$NON-NLS-1$
                    (readAccess.equals(VISIBILITY_PROJECT_AREA) && getKind().equals(WorkspaceEnum.WORKSPACES_LITERAL))) {
                // "projectarea" reaches this branch only for workspace queries. For any other kind
                // it falls through to the illegal-argument exception.
                List<IProjectAreaHandle> projectAreas = null;
                if (contextArg != null) {
                    IProcessArea processArea = fetchProcessArea(contextArg, rtc);
                    if (processArea != null && processArea instanceof IProjectArea) {
                        projectAreas = Collections.singletonList((IProjectAreaHandle) processArea);
                    }
                } else if (contextString != null) {
                    // Only the ids are needed here, so the handles are not fetched (false). A name
                    // pattern matching nothing throws inside findProjectAreas, so an empty result
                    // comes only from the UUID path.
                    projectAreas = findProjectAreas(contextString, false, rtc);
                }

                // With no project area resolved, the NON_NULL_CONTEXT marker is used instead of
                // specific ids.
                if (projectAreas == null || projectAreas.isEmpty()) {
                    context.add(ReadScopeUtils.NON_NULL_CONTEXT);
                } else {
                    for (IProjectAreaHandle handle : projectAreas) {
                        context.add(handle.getItemId());
                    }
                }
                ownerTypes.add(IContributor.ITEM_TYPE);
            } else {
                // Any unrecognized scope string is reported back in the exception message.
                throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_ILLEGAL_ARGUMENT_7"), //$NON-NLS-1$
                        readAccess));
            }

            return QueryUtils.createReadScopePredicate(parameterFactory, model, Collections.singletonList(permissionMode), context,
                    ownerTypes, owners, scmQueryService);
        }

        /**
         * Returns null for a null search string. Otherwise it asks for up to 513 groups so that
         * more than 512 can be detected: 513 results throw the too-many error, and 0 results throw
         * not-found. Callers therefore get a non-empty array or null.
         */
        private IAccessGroup[] findAccessGroups(String searchString, ScmTransactionContext rtc) throws TeamRepositoryException {
            if (searchString == null) {
                return null;
            }

            IAccessGroupService service = rtc.service(IAccessGroupService.class);
            IAccessGroup[] availableAccessGroups = service.getAvailableAccessGroups(null, searchString, 513);
            if (availableAccessGroups.length == 0) {
                throw new TeamRepositoryException(Messages.getString("WorkspaceQuery_AccessGroupNotFound")); //$NON-NLS-1$
            } else if (availableAccessGroups.length > 512) {
                throw new TeamRepositoryException(
                        NLS.bind(Messages.getString("WorkspaceQuery_TooManyAccessGroups"), //$NON-NLS-1$
                                Integer.valueOf(512)));
            }

            return availableAccessGroups;
        }

        /**
         * Builds a project-area handle from the id and fetches it. If that fetch throws, it
         * retries with a team-area handle. It returns null when both fetches fail, and swallows
         * both exceptions.
         */
        private IProcessArea fetchProcessArea(UUID contextId, ScmTransactionContext rtc) {
            try {
                IProcessAreaHandle handle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(contextId, null);
                return (IProcessArea) rtc.fetchLatest(handle);
            } catch (TeamRepositoryException e) {
                try {
                    IProcessAreaHandle handle = (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(contextId, null);
                    return (IProcessArea) rtc.fetchLatest(handle);
                } catch (TeamRepositoryException e1) {
                    // not a process area
                }
            }
            return null;
        }

        /**
         * Converts simple wildcards to SQL form: "dev*" becomes "dev%" and "a?c" becomes "a_c".
         * Existing "%" and "_" characters pass through unchanged and also act as wildcards. It
         * matches non-archived project areas by name, ignoring case, and selects distinct item
         * ids, one page of up to 512.
         */
        private List<IProjectAreaHandle> findProjectAreas(String nameFilter, boolean fetchItems, ScmTransactionContext rtc) throws TeamRepositoryException {
            // Handle the conversion from simple wildcard expressions to SQL pattern
            // string
            nameFilter = nameFilter.replace("*", "%").replace("?", "_"); //$NON-NLS-1$ //$NON-NLS-2$

            ProjectAreaQueryModel queryModel = ProjectAreaQueryModel.ROOT;
            IDataQuery paQuery = IDataQuery.FACTORY.newInstance(queryModel);
            IPredicate paPredicate = queryModel.archived()._isFalse();
            paPredicate = paPredicate._and(queryModel.name()._ignoreCaseLike(paQuery.newStringArg()));
            paQuery.filter(paPredicate);
            paQuery.distinct();
            paQuery.select(queryModel.itemId());

            IQueryService queryService = rtc.service(IQueryService.class);
            IDataQueryPage currentDataPage = queryService.queryData(paQuery, new Object[] { nameFilter }, 512);

            // No match throws not-found, so the method never returns an empty list. A total result
            // size above 512 throws too-many instead of returning a partial page.
            if (currentDataPage.getSize() == 0) {
                throw new TeamRepositoryException(Messages.getString("WorkspaceQuery_ProjectAreaNotFound")); //$NON-NLS-1$

            } else if (currentDataPage.getResultSize() > 512) {
                throw new TeamRepositoryException(
                        NLS.bind(Messages.getString("WorkspaceQuery_TooManyProjectAreas"), //$NON-NLS-1$
                                Integer.valueOf(512)));
            }

            // Each row's first column is the selected item id, which becomes an unfetched
            // project-area handle.
            IProjectAreaHandle[] handles = new IProjectAreaHandle[currentDataPage.getSize()];
            for (int idx = 0; idx < currentDataPage.getSize(); idx++) {
                IDataRow currentRow = currentDataPage.getRow(idx);
                UUID itemid = currentRow.getUUID(0);
                handles[idx] = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(itemid, null);
            }

            List<IProjectAreaHandle> results = new ArrayList<IProjectAreaHandle>(handles.length);
            // With fetchItems false, the bare handles are returned. Otherwise the fetched items
            // are returned in handle order, and the raw List cast lets those items stand in for
            // handles.
            if (!fetchItems) {
                results.addAll(Arrays.asList(handles));
            } else {
                // update the state of all the found ProjectAreas
                IItem[] fetched = rtc.service(IRepositoryItemService.class).fetchItems(handles, null);
                results.addAll((List) Arrays.asList(fetched));
            }

            return results;
        }

        /**
         * Same search as findProjectAreas, but over non-archived team areas. It always returns
         * unfetched handles, and throws on no match or on more than 512 matches.
         */
        private List<ITeamAreaHandle> findTeamAreas(String nameFilter, ScmTransactionContext rtc) throws TeamRepositoryException {
            // Handle the conversion from simple wildcard expressions to SQL pattern
            // string
            nameFilter = nameFilter.replace("*", "%").replace("?", "_"); //$NON-NLS-1$ //$NON-NLS-2$

            TeamAreaQueryModel queryModel = TeamAreaQueryModel.ROOT;
            IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
            IPredicate predicate = queryModel.archived()._isFalse();
            predicate = predicate._and(queryModel.name()._ignoreCaseLike(query.newStringArg()));
            query.filter(predicate);
            query.distinct();
            query.select(queryModel.itemId());

            IQueryService queryService = rtc.service(IQueryService.class);
            IDataQueryPage currentDataPage = queryService.queryData(query, new Object[] { nameFilter }, 512);

            if (currentDataPage.getSize() == 0) {
                throw new TeamRepositoryException(Messages.getString("WorkspaceQuery_TeamAreaNotFound")); //$NON-NLS-1$

            } else if (currentDataPage.getResultSize() > 512) {
                throw new TeamRepositoryException(
                        NLS.bind(Messages.getString("WorkspaceQuery_TooManyTeamAreas"), //$NON-NLS-1$
                                Integer.valueOf(512)));
            }

            ITeamAreaHandle[] handles = new ITeamAreaHandle[currentDataPage.getSize()];
            for (int idx = 0; idx < currentDataPage.getSize(); idx++) {
                IDataRow currentRow = currentDataPage.getRow(idx);
                UUID itemid = currentRow.getUUID(0);
                handles[idx] = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(itemid, null);
            }

            List<ITeamAreaHandle> results = new ArrayList<ITeamAreaHandle>(handles.length);
            results.addAll(Arrays.asList(handles));

            return results;
        }
    }

    /**
     * The map is built per instance because the owner-name and read-scope handlers are inner
     * classes bound to this instance's kind. AND and OR come from the shared library, so child
     * nodes are combined by the library's generic handlers.
     */
    public WorkspaceQueryHandler(WorkspaceEnum inKind) {
        this.kind = inKind;
        Map<String, QueryOperationHandler> queryFunctions = new HashMap<String, QueryOperationHandler>();

        queryFunctions.put(QueryOperations.OPERATION_AND, ScmQueryOperationLibrary.genericANDOperationHandler);
        queryFunctions.put(QueryOperations.OPERATION_OR, ScmQueryOperationLibrary.genericOROperationHandler);
        queryFunctions.put(QueryOperations.OPERATION_EQUALS, new WorkspaceEQwithNameOperationHandler());

        queryFunctions.put(QueryOperations.OPERATION_HAS_ATTRIBUTE, ScmQueryOperationLibrary.customAttributeExistOperationHandler);

        queryFunctions.put(QueryOperations.OPERATION_WORKSPACE_OWNER_FILTER, new WorkspaceOwnerFilterOperationHandler());

        queryFunctions.put(QueryOperations.OPERATION_WORKSPACE_OWNER_NAME_FILTER, new WorkspaceOwnerNameFilterOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_HAS_READ_ACCESS, new WorkspaceReadScopeFilterOperationHandler());

        queryFunctions.put(QueryOperations.OPERATION_WORKSPACE_NAME_FILTER, new WorkspaceNameFilterOperationHandler());

        queryFunctions.put(QueryOperations.OPERATION_WORKSPACE_FLOW_FILTER, new WorkspaceFlowFilterOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_WORKSPACE_MODIFIEDIN_DATERANGE_FILTER, new WorkspaceModifiedInDateRangeOperationHandler());

        queryFunctions.put(QueryOperations.OPERATION_IN_PROJECT_AREA, new WorkspaceInProjectAreaOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_IN_TEAM_AREA, new WorkspaceInTeamAreaOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_MATCHES, new WorkspaceNameMatchesOperationHandler());
        queryFunctions.put(QueryOperations.OPERATION_CONTAINS, ScmQueryOperationLibrary.genericTagsContainsOperationHandler);

        // The map is handed to the superclass, which chooses a handler by each node's operation
        // name while walking the tree.
        setOperationHandlers(queryFunctions);

    }

    /**
     * A null query produces only the kind restriction and an empty parameter list. For a kind
     * other than streams or workspaces the predicate is then null.
     */
    @Override
    public QueryExpression generateQuery(IGenericQueryNode scmQuery, BaseWorkspaceQueryModel.WorkspaceQueryModel model,
            QueryParameterFactory parameterFactory, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        IPredicate predicate = null;
        List<Object> paramList = new ArrayList<Object>();

        if (scmQuery != null) {
            // The superclass walk returns the combined predicate for the whole tree, with
            // parameters in placeholder order.
            QueryExpression queryExpr = super.generateQuery(scmQuery, model, parameterFactory, rtc, monitor);

            predicate = queryExpr.predicate;
            paramList = queryExpr.parameters;

            if (kind.equals(WorkspaceEnum.STREAMS_LITERAL)) {
                // A null predicate from the tree, for example from an empty name filter at the
                // root, is replaced by the restriction alone.
                predicate = QueryUtils.andPredicate(predicate, model.stream()._isTrue());
            } else if (kind.equals(WorkspaceEnum.WORKSPACES_LITERAL)) {
                // The restriction adds no placeholder, so the parameter list from the tree stays
                // aligned.
                predicate = QueryUtils.andPredicate(predicate, model.stream()._isFalse());
            }
        } else {
            if (kind.equals(WorkspaceEnum.STREAMS_LITERAL)) {
                predicate = model.stream()._isTrue();
            } else if (kind.equals(WorkspaceEnum.WORKSPACES_LITERAL)) {
                predicate = model.stream()._isFalse();
            }
        }

        return new QueryExpression(predicate, paramList);
    }

    /**
     * Static entry point. It builds a fresh handler for the given kind, compiles the query tree
     * against the root workspace model, and runs the query capped by maxQuerySize. The parameter
     * factory is created from this query root, so all placeholders belong to this query.
     */
    public static List<IWorkspaceHandle> executeQuery(IGenericQueryNode scmQuery,
            ScmTransactionContext rtc,
            WorkspaceEnum kind, int maxQuerySize, boolean oldestFirst, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // A null transaction context fails this assertion before any query is built.
        Assert.isNotNull(rtc);

        BaseWorkspaceQueryModel.WorkspaceQueryModel model = BaseWorkspaceQueryModel.WorkspaceQueryModel.ROOT;

        IItemQuery queryRoot = IItemQuery.FACTORY.newInstance(model);

        QueryExpression queryResult = new WorkspaceQueryHandler(kind).generateQuery(
                scmQuery, model,
                QueryParameterFactory.FACTORY.newInstance(queryRoot),
                rtc, monitor);

        // oldestFirst sorts by modification time ascending. Otherwise the most recently modified
        // items come first.
        if (oldestFirst) {
            queryRoot.orderByAsc(model.modified());
        } else {
            queryRoot.orderByDsc(model.modified());
        }

        // The predicate may be null, for example with no query and a kind other than streams or
        // workspaces.
        queryRoot.filter(queryResult.predicate);
        // The post-query handler receives the read-access validator for this transaction context,
        // so results are checked against the caller's read access after the database query runs.
        PostQueryHandler<IWorkspaceHandle,IWorkspaceHandle> filter = PostQueryHandler.FACTORY.newInstance(ReadAccessUtils.getFactory().getValidator(rtc));
        return QueryUtils.executeQuery(rtc, queryRoot, queryResult.parameters.toArray(),
                maxQuerySize, filter);
    }

    /**
     * Applies the locale-independent normalization used on search text before comparing it with
     * normalizedName.
     */
    protected static String getNormalizedName(String name) {
        return LocaleUtil.localeIndependentSafeNormalization(name);
    }

    /**
     * Used by the read-scope handler to decide how a "projectarea" scope is read.
     */
    protected WorkspaceEnum getKind() {
        return this.kind;
    }

}
