/*
 * Translates parsed SCM query-string operations into repository query expressions. The operations
 * covered are AND, OR, equality and existence tests on custom string attributes, tag containment,
 * name equality and name pattern matching, and membership in a team or project area. Each handler
 * checks its argument nodes through QueryArgumentAccessHelper and returns a QueryExpression built
 * on the query model it is given. The AND and OR handlers pass each child node back to the
 * caller's SubQueryHandler and fold the results, so a query tree is translated recursively.
 * Attribute and tag handlers reach the model's medium-string extension entries by reflection,
 * while the abstract handlers let subclasses choose the name or process-area field.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.model.query.BaseMediumStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.ISubQueryNode;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.QueryOperations;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.query.AbstractScmQueryHandler.QueryOperationHandler;
import com.ibm.team.scm.service.internal.query.AbstractScmQueryHandler.SubQueryHandler;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryExpression;
import com.ibm.team.scm.service.internal.utils.QueryUtils.QueryParameterFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Common query implementations for query strings.
 */
public class ScmQueryOperationLibrary {
	
    /**
     * Handlers keep no instance state, so one shared instance of each serves every query.
     */
    public static final QueryOperationHandler genericANDOperationHandler = new GenericANDOperationHandler();
    
    public static final QueryOperationHandler genericOROperationHandler = new GenericOROperationHandler();
    
    public static final QueryOperationHandler customAttributeEQOperationHandler = new CustomAttributeEQOperationHandler();
    
    public static final QueryOperationHandler customAttributeExistOperationHandler = new CustomAttributeExistOperationHandler();
    
    public static final QueryOperationHandler genericTagsContainsOperationHandler = new TagsContainsOperationHandler();

    /**
     * Wraps one operation's argument list so that count and type errors are reported as
     * TeamRepositoryExceptions naming the operation.
     */
    public static class QueryArgumentAccessHelper {
    	
		private final String operation;
		private final List<ISubQueryNode> args;

		/**
		 * An expected count of -1 turns off the count check. Otherwise the count must match
		 * exactly: with too many arguments, the first surplus one is reported (its value if it is
		 * a parameter node); with too few, the 1-based position of the first missing one is
		 * reported, so expecting 2 but getting 1 reports argument 2.
		 */
		public QueryArgumentAccessHelper(String operation, List<ISubQueryNode> args, int expectedArgumentCount) throws TeamRepositoryException {
			this.operation = operation;
			this.args = args;
			if (expectedArgumentCount != -1) {
				if (args.size() > expectedArgumentCount) {
					ISubQueryNode arg = args.get(expectedArgumentCount);
					throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_UnexpectedArgument"), //$NON-NLS-1$
							(arg instanceof ISubQueryNode.IQueryParameter) ? ((ISubQueryNode.IQueryParameter)arg).getValue() : arg, 
							operation));
				} else if (args.size() < expectedArgumentCount) {
					throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_MissingArgument"),  //$NON-NLS-1$
							Integer.valueOf(args.size()+1),
							operation));
				}
			}
		}
		
		/**
		 * Parameter nodes yield their wrapped value and generic query nodes yield themselves, each
		 * only if it is an instance of retType; any other node kind, or an index past the end of
		 * the list, throws. A missing argument is reported by its 1-based position, index+1.
		 */
		private <T> T get(int index, @SuppressWarnings("rawtypes") Class retType) throws TeamRepositoryException {
			if (args.size() > index) {
				@SuppressWarnings("unchecked")
				T retVal;
				ISubQueryNode arg = args.get(index);
				if (arg instanceof ISubQueryNode.IQueryParameter) {
					retVal = (T)((ISubQueryNode.IQueryParameter)arg).getValue();
					// A null parameter value skips the type check and is returned as null.
					if (retVal != null && !retType.isInstance(retVal)) {
						throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_UnexpectedArgument"), retVal, operation)); //$NON-NLS-1$
					}
				} else if (arg instanceof IGenericQueryNode) {
					if (retType.isInstance(arg)) {
						retVal = (T)arg;
					} else {
						throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_UnexpectedArgument"), arg, operation)); //$NON-NLS-1$
					}
				} else {
					throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_UnexpectedArgument"), arg, operation)); //$NON-NLS-1$
				}
				return retVal;
			} else {
				throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_MissingArgument"), Integer.valueOf(index+1), operation)); //$NON-NLS-1$
			}
		}
		
		public String getAsString(int index) throws TeamRepositoryException {
			return get(index, String.class);
		}
		public Boolean getAsBoolean(int index) throws TeamRepositoryException {
			return get(index, Boolean.class);
		}
		public Integer getAsInteger(int index) throws TeamRepositoryException {
			return get(index, Integer.class);
		}
		
		public Timestamp getAsTimestamp(int index) throws TeamRepositoryException {
			return get(index, Timestamp.class);
		}
		public UUID getAsUUID(int index) throws TeamRepositoryException {
			return get(index, UUID.class);
		}
		
		/**
		 * Only ItemHandle is checked here. Because the cast to T is unchecked, a handle of the
		 * wrong subtype fails with ClassCastException where the caller assigns the result.
		 */
		public <T extends ItemHandle> T getAsItemHandle(int index) throws TeamRepositoryException {
			return (T)get(index, ItemHandle.class);
		}
		
		public IGenericQueryNode getAsGenericQueryNode(int index) throws TeamRepositoryException {
			return get(index, IGenericQueryNode.class);
		}
		
    }
    
    
    /**
     * Combines two or more child query nodes with AND. Each child must be a generic query node,
     * and the caller's SubQueryHandler translates it. The results are folded from the left, so a,
     * b, c becomes ((a AND b) AND c).
     */
    private static class GenericANDOperationHandler implements QueryOperationHandler<IQueryModel> {
        public QueryExpression createQuery(ScmTransactionContext rtc, 
        		List<ISubQueryNode> args, 
        		IQueryModel model,
                QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, 
                IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            Assert.isNotNull(rtc);
            Assert.isNotNull(model);
            Assert.isNotNull(args);

            // The minimum is enforced here because the helper below is built with -1, which skips
            // its count check.
            if (args.size() < 2) {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_9")); //$NON-NLS-1$
            }
            QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_AND,args,-1);
            QueryExpression queryExpr = null;

            // ANDed the subquery's expressions
            for (int i = 0; i < args.size(); i++) {
            	// A child that is a bare parameter rather than a generic query node is rejected
            	// here as an unexpected argument.
            	IGenericQueryNode subQuery=children.getAsGenericQueryNode(i);
            	QueryExpression subQueryExpr = subqueryHandler.createQuery(rtc, subQuery, model, parameterFactory, monitor);
                if (queryExpr == null) {
                    queryExpr = subQueryExpr;
                } else {
                    queryExpr = queryExpr._and(subQueryExpr);
                }
            }
            return queryExpr;
        }
    }
    
    /**
     * Same as the AND handler but joins the children with OR: two or more generic child nodes,
     * translated by the SubQueryHandler and folded from the left.
     */
    private static class GenericOROperationHandler implements QueryOperationHandler<IQueryModel> {
        public QueryExpression createQuery(ScmTransactionContext rtc, 
        		List<ISubQueryNode> args, 
        		IQueryModel model,
                QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, 
                IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            Assert.isNotNull(rtc);
            Assert.isNotNull(model);
            Assert.isNotNull(args);

            if (args.size() < 2) {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$
            }
            QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_OR,args,-1);
            QueryExpression queryExpr = null;

            // ORed the subquery's expressions
            for (int i = 0; i < args.size(); i++) {
            	IGenericQueryNode subQuery=children.getAsGenericQueryNode(i);
            	QueryExpression subQueryExpr = subqueryHandler.createQuery(rtc, subQuery, model, parameterFactory, monitor);
                if (queryExpr == null) {
                    queryExpr = subQueryExpr;
                } else {
                    queryExpr = queryExpr._or(subQueryExpr);
                }
            }
            return queryExpr;
        }
    }

	/**
	 * Calls the model's public no-argument mediumStringExtensions method by reflection and casts
	 * its result. Each reflective failure, including an exception thrown inside that method, is
	 * wrapped in a TeamRepositoryException.
	 */
	private static BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel getMediumStringExtensionEntryQueryModel(IQueryModel model) throws TeamRepositoryException {
		try {
			Method thisMethod = model.getClass().getMethod("mediumStringExtensions"); //$NON-NLS-1$
			return (BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel)thisMethod.invoke(model);
		} catch (SecurityException e) {
			throw new TeamRepositoryException(e);
		} catch (NoSuchMethodException e) {
			throw new TeamRepositoryException(e);
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException(e);
		} catch (IllegalAccessException e) {
			throw new TeamRepositoryException(e);
		} catch (InvocationTargetException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
    /**
     * Takes exactly two string arguments, an attribute key and a value, and matches items whose
     * extension entry for that key equals the value.
     */
    private static class CustomAttributeEQOperationHandler implements QueryOperationHandler<IQueryModel> {
        public QueryExpression createQuery(ScmTransactionContext rtc, 
        		List<ISubQueryNode> args, 
        		IQueryModel model,
                QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, 
                IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            Assert.isNotNull(model);

            QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_EQUALS,args,2);
            String attrName = children.getAsString(0);
            String secondChild = children.getAsString(1);
        	return new QueryExpression(getMediumStringExtensionEntryQueryModel(model)._eqKeyValue(attrName, secondChild), null);
        }
    }

    /**
     * Takes exactly one string argument, an attribute key, and matches items that have an
     * extension entry for that key, whatever its value.
     */
    private static class CustomAttributeExistOperationHandler implements QueryOperationHandler<IQueryModel> {
        public QueryExpression createQuery(ScmTransactionContext rtc, 
        		List<ISubQueryNode> args, 
        		IQueryModel model,
                QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, 
                IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            Assert.isNotNull(model);

            QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_HAS_ATTRIBUTE,args,1);
            String attrName = children.getAsString(0);
        	return new QueryExpression(getMediumStringExtensionEntryQueryModel(model)._keyExists(attrName), null);
        }
    }
    
	/**
	 * Takes one argument, given either as a UUID parameter or as a team area handle, and builds an
	 * in-list condition over a single team area on the field chosen by the subclass.
	 */
	static public abstract class AbstractInTeamAreaOperationHandler<T extends IQueryModel> implements QueryOperationHandler<T> {
		public abstract BaseItemHandleQueryModel.ItemHandleQueryModel getFieldQueryModel(T model);
		
		@Override
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, T model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
				throws TeamRepositoryException {
            QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_IN_TEAM_AREA,args,1);
    		// The helper has already ensured there is exactly one argument, so index 0 exists.
    		ISubQueryNode firstArg = args.get(0);
            ITeamAreaHandle teamArea;
            // A UUID parameter is turned into a team area handle with a null state id. Any other
            // node goes through getAsItemHandle, which checks its type.
            if (firstArg instanceof ISubQueryNode.IParamUUID) {
            	// the argument may be given as a UUID rather than a handle
            	UUID teamUUID = children.getAsUUID(0);
        		teamArea=(ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(teamUUID, null);
            } else {
            	teamArea=children.getAsItemHandle(0);
            }
            List<Object> paramList=new LinkedList<Object>();
			paramList.add(teamArea);
			IScmQueryService scmQueryService=rtc.service(IScmQueryService.class);
            return QueryUtils.createInListCondition(parameterFactory, getFieldQueryModel(model), paramList,scmQueryService);
		}
	}

	/**
	 * Accepts a project area as a UUID parameter or a handle, like the team area handler. It then
	 * fetches the project area and widens the list to the project plus all of its team areas, so a
	 * project with two team areas gives a three-handle in-list condition.
	 */
	static public abstract class AbstractInProjectAreaOperationHandler<T extends IQueryModel> implements QueryOperationHandler<T> {
		public abstract BaseItemHandleQueryModel.ItemHandleQueryModel getFieldQueryModel(T model);
		
		@Override
		public QueryExpression createQuery(ScmTransactionContext rtc, List<ISubQueryNode> args, T model, QueryParameterFactory parameterFactory, SubQueryHandler subqueryHandler, IRepositoryProgressMonitorHandle monitor)
				throws TeamRepositoryException {
            QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_IN_PROJECT_AREA,args,1);
    		ISubQueryNode firstArg = args.get(0);
            IProjectAreaHandle projectHandle;
            if (firstArg instanceof ISubQueryNode.IParamUUID) {
            	// the argument may be given as a UUID rather than a handle
            	UUID projectUUID = children.getAsUUID(0);
            	projectHandle=(IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(projectUUID, null);
            } else {
            	projectHandle=children.getAsItemHandle(0);
            }
            // Reads the latest project area through the transaction context to learn its team
            // areas, and any failure of that fetch propagates to the caller.
            IProjectArea project = (IProjectArea)rtc.fetchLatest(projectHandle);
            List<IProcessAreaHandle> processAreaHandles=new ArrayList<IProcessAreaHandle>();
            processAreaHandles.add(projectHandle);
            processAreaHandles.addAll(project.getTeamAreas());
			IScmQueryService scmQueryService=rtc.service(IScmQueryService.class);
            return QueryUtils.createInListCondition(parameterFactory, getFieldQueryModel(model), processAreaHandles,scmQueryService);
		}
	}
	
	/**
	 * Handles equality. When the key is ATTRIBUTE_NAME, it compares the value with the name field
	 * chosen by the subclass. Any other key sends the whole argument list to the shared
	 * custom-attribute handler, which checks it again and treats the key as an extension
	 * attribute.
	 */
	static public abstract class AbstractEQwithNameOperationHandler<T extends IQueryModel> implements QueryOperationHandler<T> {
	    public abstract IStringField getNameModel(T model);
	    public QueryExpression createQuery(ScmTransactionContext rtc, 
	    		List<ISubQueryNode> args, 
	    		T model,
	            QueryParameterFactory parameterFactory,
	            SubQueryHandler subqueryHandler, 
	            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
	        Assert.isNotNull(model);

	        QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_EQUALS,args,2);
	        String attrName = children.getAsString(0);
	        // attrName comes from getAsString, which can return null for a null parameter value.
	        if (attrName.equals(QueryOperations.ATTRIBUTE_NAME)) {
	        	String attrValue = children.getAsString(1);
	        	IPredicate itemNamePredicate = getNameModel(model)._eq(attrValue);
	            return new QueryExpression(itemNamePredicate, null);
	        }
	        return customAttributeEQOperationHandler.createQuery(rtc, args, model, parameterFactory, subqueryHandler, monitor);
	    }
	}

	/**
	 * Handles pattern matching, but only on the name attribute. The value is turned into a query
	 * pattern, normalized, and compared with LIKE using backslash as the escape character; any
	 * other key throws.
	 */
	static public abstract class AbstractNameMatchesOperationHandler<T extends IQueryModel> implements QueryOperationHandler<T> {
		private String getNormalizedName(String name) {
			return(LocaleUtil.localeIndependentSafeNormalization(name));
		}

		public abstract IStringField getNameModel(T model);
	    public QueryExpression createQuery(ScmTransactionContext rtc, 
	    		List<ISubQueryNode> args, 
	    		T model,
	            QueryParameterFactory parameterFactory,
	            SubQueryHandler subqueryHandler, 
	            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
	        Assert.isNotNull(model);

	        QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_MATCHES,args,2);
	        String attrName = children.getAsString(0);
	        String attrValue = children.getAsString(1);
	        if (attrName.equals(QueryOperations.ATTRIBUTE_NAME)) {
	            String convertedValue = com.ibm.team.scm.common.internal.util.QueryUtils.convertToQueryPattern(attrValue,false,false);
	            // Only the pattern value is normalized. The key is used just to choose the branch
	            // above.
	            String normalizedValue = getNormalizedName(convertedValue);
	        	IPredicate itemNamePredicate = getNameModel(model)._like(normalizedValue, '\\');
	            return new QueryExpression(itemNamePredicate, null);
	        }
	        throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_14")); //$NON-NLS-1$
	    }
	}

	/**
	 * These LIKE fragments treat a tag attribute value as tags separated by single spaces: a
	 * trailing " %" matches a tag followed by more tags, and a leading "% " matches a tag preceded
	 * by others.
	 */
	private static String trailSeparator=" %"; //$NON-NLS-1$
	private static String headSeparator="% "; //$NON-NLS-1$

    /**
     * Takes two string arguments, which must be the tags key and one tag. An item matches when the
     * tag is the whole stored value, or appears first, last or in the middle of the
     * space-separated list. For the stored value "alpha beta gamma", the tag "beta" matches "%
     * beta %" and "alpha" matches "alpha %". "bet" matches none of the four, since each pattern
     * needs a space or the end of the value around the tag.
     */
    private static class TagsContainsOperationHandler implements QueryOperationHandler<IQueryModel> {
        public QueryExpression createQuery(ScmTransactionContext rtc, 
        		List<ISubQueryNode> args, 
        		IQueryModel model,
                QueryParameterFactory parameterFactory,
                SubQueryHandler subqueryHandler, 
                IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            Assert.isNotNull(model);

            QueryArgumentAccessHelper children=new QueryArgumentAccessHelper(QueryOperations.OPERATION_CONTAINS,args,2);
            String attrName = children.getAsString(0);
            String tagValue = children.getAsString(1);

            // Containment is defined only for the tags key; any other key is rejected.
            if (!attrName.equals(QueryOperations.TAGS_NAME)) {
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_14")); //$NON-NLS-1$
            }
            
            // The four patterns cover the tag being alone, first, last or in the middle. Each
            // queries the same extension key, and they are joined with OR below.
            QueryExpression singleTag=new QueryExpression(getMediumStringExtensionEntryQueryModel(model)._eqKeyValue(attrName, tagValue), null);
            QueryExpression firstTag=new QueryExpression(getMediumStringExtensionEntryQueryModel(model)._like(attrName, tagValue+trailSeparator), null); 
            QueryExpression lastTag=new QueryExpression(getMediumStringExtensionEntryQueryModel(model)._like(attrName, headSeparator+tagValue), null); 
            QueryExpression middleTag=new QueryExpression(getMediumStringExtensionEntryQueryModel(model)._like(attrName, headSeparator+tagValue+trailSeparator), null); 
            return singleTag._or(firstTag)._or(lastTag)._or(middleTag);
        }
    }
    
}
