package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.QueryNodeExtendedAttrHelper;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.dto.ScmQuery;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.query.BaseCustomAttributeQueryModel;
import com.ibm.team.scm.common.internal.query.BaseCustomAttributeQueryModel.CustomAttributeQueryModel;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

public class ExtendedAttributeQueryOperations {

    private static IPredicate has_attrOperation(ScmTransactionContext rtc, List<Object> args, CustomAttributeQueryModel model,
            Collection<Object> paramList, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        Assert.isNotNull(model);
        // Exactly one argument, the attribute key. Any other count is an error.
        if (args.size() != 1) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_1")); //$NON-NLS-1$
        }
        //Extract the first argument from the argument list
        Object firstChild = args.get(0);
        if (!(firstChild instanceof String)) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_2")); //$NON-NLS-1$
        }
        String attrName = (String) firstChild;

        // Build the predicate matching attributes that have this key
        return model.mediumStringExtensions()._keyExists(attrName);
    }

    private static IPredicate equalOperation(ScmTransactionContext rtc, List<Object> args, CustomAttributeQueryModel model,
            Collection<Object> paramList, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        Assert.isNotNull(model);
        // Exactly two arguments, the key first and then the value. Both must be strings.
        if (args.size() != 2) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_3")); //$NON-NLS-1$
        }
        //Extract the first argument from the argument list
        Object firstChild = args.get(0);
        if (!(firstChild instanceof String)) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_4")); //$NON-NLS-1$
        }
        String attrName = (String) firstChild;
        //Extract the second argument from the argument list
        Object secondChild = args.get(1);
        
        // A subquery in the value slot is checked first, so this malformed tree gets its own
        // message before the generic non-string error.
        if(secondChild instanceof ScmQuery ) { //Wrong AST tree with a scm query instead of a value
        	throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_UnKNOWN_ARGUMENT_8"), secondChild) ); //$NON-NLS-1$
        }
        if (!(secondChild instanceof String)) {
        	 throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_5")); //$NON-NLS-1$
        }
         String attrValue = (String) secondChild;
        
        // Build the predicate matching attributes with this key and value
        return model.mediumStringExtensions()._eqKeyValue(attrName,  attrValue);
    }

    private static IPredicate andOperation(ScmTransactionContext rtc, List<Object> args, CustomAttributeQueryModel model,
            Collection<Object> paramList, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        Assert.isNotNull(rtc);
        Assert.isNotNull(model);
        Assert.isNotNull(args);
       
        // A single operand is refused rather than passed through. With fewer than two arguments
        // the operation is reported as invalid.
        if (args.size() < 2) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_9")); //$NON-NLS-1$
        }
	  
         IPredicate predicate  = null ;
         IPredicate partialPredicate  = null ;
         
         // Left fold over the children. For children A, B, C the result is (A and B) and C. The
         // first child becomes the start value, so no neutral predicate is needed. Any child that
         // is not a subquery aborts the whole build.
         for (Object arg : args) {
        	 if((arg instanceof ScmQuery)) {
        		 ScmQuery query = (ScmQuery) arg;
        		 partialPredicate = createPredicateForQuery(rtc, query, model, paramList, monitor); 
    
        	 }else { //Wrong AST tree with a String instead of a query
        		 throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_ILLEGAL_ARGUMENT_7"), arg));
        	 }
        	 if (predicate == null){
        		 predicate = partialPredicate;
        	 }else {
        		 predicate = predicate._and( partialPredicate);
        	 }
         }
 
        return predicate;
    }

    private static IPredicate orOperation(ScmTransactionContext rtc, List<Object> args, CustomAttributeQueryModel model,
    		Collection<Object> paramList, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	              
          Assert.isNotNull(rtc);
          Assert.isNotNull(model);
          Assert.isNotNull(args);
          
          if (args.size() < 2) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_6")); //$NON-NLS-1$
          }

           IPredicate predicate = null;
           IPredicate partialPredicate  = null ;
           
           // Same left fold as the AND case, joined with _or. For A, B, C the result is (A or B)
           // or C.
           for (Object arg : args) {
          	 if((arg instanceof ScmQuery)) {
          		 ScmQuery query = (ScmQuery) arg;
          	     partialPredicate = createPredicateForQuery(rtc, query, model, paramList, monitor);
      
          	 }else { //Wrong AST tree with a String instead of a query
          		 throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_ILLEGAL_ARGUMENT_7"), arg));
          	 }
          	 if (predicate == null){
          		 predicate = partialPredicate;
          	 }else {
          		 predicate = predicate._or( partialPredicate);
          	 }
           }
              
          
          return predicate;
  }

    /**
     * A malformed id string makes UUID.valueOf throw IllegalArgumentException. It is rethrown as a
     * TeamRepositoryException so callers handle a single exception type.
     */
    private static UUID extractUuid(String id) throws TeamRepositoryException {
		
		UUID itemId = null ;
		try {
				itemId = UUID.valueOf(id);
	
		} catch (IllegalArgumentException iae) {
			    throw new TeamRepositoryException(iae) ;
		}
		return itemId;
    }
	 
    private static IPredicate inBaseLineQueryOperation(ScmTransactionContext rtc, List<Object> args, CustomAttributeQueryModel model,
    		Collection<Object> paramList, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
    	Assert.isNotNull(rtc);
    	Assert.isNotNull(model);
    	Assert.isNotNull(paramList);
          
        if (args.size() != 1) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_1")); //$NON-NLS-1$
        }
        //Extract the first argument from the argument list
        Object firstChild = args.get(0);
        if (!(firstChild instanceof String)) {
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_12")); //$NON-NLS-1$
        }
        
        UUID baselineUUID = extractUuid((String) firstChild);
        
        List<UUID> stateIds = getBaseLineMembers(rtc, baselineUUID, monitor);
        IPredicate predicateResult  = null ;
        // The state list is empty when the baseline has no selection with a state. A null-state
        // predicate is used then, not an empty in-list.
        if (stateIds.size() < 1){
        	predicateResult = model.versionableStateId()._isNull();  //Specific case : no selection defined for the baseline
        }else {
        	// _inLargeList takes the adapter rather than the raw list of state ids.
        	InListArrayAdapter<UUID> uuidList = new InListArrayAdapter<UUID>(stateIds) ;
        	predicateResult = model.versionableStateId()._inLargeList(uuidList);
        }
             
    	return predicateResult;
	}
    
  private static List<UUID> getBaseLineMembers(ScmTransactionContext rtc, 
				UUID baseUUID,	IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

	  Assert.isNotNull(rtc);
	  Assert.isNotNull(baseUUID);
	  IBaselineHandle baselineHandle = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(
					baseUUID, null);
	  ServiceConfigurationProvider configProvider = ServiceConfigurationProvider.FACTORY.create(baselineHandle);

	  ConfigurationHandle cfgHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);

	  Set<StateSelection> sel = rtc.fetchLatestSelections(cfgHandle);

	  List<UUID> fileStateid = new ArrayList<UUID>();
	  // Only selections with a state set contribute. Any others are left out of the id list.
	  for (StateSelection state : sel) {
		  if (state.isSetState()) {
			  fileStateid.add(state.getState());
		  }
	  }

	  return fileStateid;
    }
    
	private static IPredicate createPredicateForQuery(ScmTransactionContext rtc, ScmQuery query, CustomAttributeQueryModel model,
           Collection<Object> paramList, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	
          IPredicate predicate;
    	
	  	  Assert.isNotNull(query);
    	      	
    	  // The query's operation name picks the builder. Any unknown operation is rejected.
    	  // Children are passed to the builder unchecked, and each builder validates its own
    	  // argument count and types.
    	  if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_AND)) {
    		  predicate = andOperation(rtc, query.getChildren(), model, paramList, monitor);
    		  
    	  } else if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_OR)) {
    		  predicate =   orOperation(rtc, query.getChildren(), model, paramList, monitor);
    		  
    	  } else if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_EQUALS)) {
    		  predicate = equalOperation(rtc, query.getChildren(), model, paramList, monitor);
    		  
    	  } else if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_HAS_ATTRIBUTE)) {
    		  predicate = has_attrOperation(rtc, query.getChildren(), model, paramList, monitor);
    		  
    	  } else if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_BASELINE)) {
    		  predicate = inBaseLineQueryOperation(rtc, query.getChildren(), model, paramList, monitor);
    		  
    	  } else {
    		  throw new TeamRepositoryException(NLS.bind(Messages.getString("ExtendedAttributeQueryOperations_ILLEGAL_ARGUMENT_7"), query.getOperation())); //$NON-NLS-1$
    	  }

    	  return predicate;
    }
  
    private static IVersionableHandle[] executeQuery(ScmTransactionContext rtc, CustomAttributeQueryModel model, IPredicate predicate,
             Collection<Object> paramList, int maxQuerySize, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

           Assert.isNotNull(rtc);
           Assert.isNotNull(model);
           Assert.isNotNull(predicate);
           Assert.isNotNull(paramList);
          
           IItemQuery q = IItemQuery.FACTORY.newInstance(model);
           q.filter(predicate);
           // The limit counts matched attribute items. Those without a versionable handle are
           // dropped below, so fewer handles than the limit may be returned.
           q.setResultLimit(maxQuerySize);

           Object[] params;
           // An empty parameter list becomes a zero-length array, so the query call always
           // receives a non-null array.
           if (!paramList.isEmpty()) {
              params = paramList.toArray(new Object[paramList.size()]);
           } else {
              params = new Object[0];
           }

           List<IManagedItemHandle> items = QueryUtils.queryItemHandles(rtc, q, params);

           //Here the query only returns CustomAttribute but we need to return the attribute state
           List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>();

           for (IItemHandle item : items) {
                
	      		// Each handle is fetched in full, because the versionable and state ids are not
	      		// available on the handle itself.
	      		CustomAttribute attribute = (CustomAttribute) rtc.fetchLatest(item);
				// Attributes with no versionable handle are skipped rather than reported as
				// errors.
				if (attribute.isSetVersionableHandle()) {
				      Assert.isNotNull(attribute.getVersionableHandle().getItemType());
					  Assert.isNotNull(attribute.getVersionableHandle().getItemId());
					  Assert.isNotNull(attribute.getVersionableStateId());
					  // The handle combines the versionable's item type and item id with the
					  // attribute's recorded state id, so it names that specific state.
					  IVersionableHandle versionableHandle = SCMItemUtil.createVersionableHandle(
								(ItemType) attribute.getVersionableHandle().getItemType(),
								attribute.getVersionableHandle().getItemId(),
								attribute.getVersionableStateId());
					  Assert.isNotNull(versionableHandle);
					  handles.add(versionableHandle);
				}
           }

           return handles.toArray( new IVersionableHandle[handles.size()]);
    }
  
    public static IVersionableHandle[] executeQuery(ScmQuery query, ScmTransactionContext rtc, int maxQuerySize, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	
    	  Assert.isNotNull(query);
          Assert.isNotNull(rtc);
          // Every query runs against the root custom-attribute model. The parameter list starts
          // empty and is shared by every predicate builder.
          CustomAttributeQueryModel model = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
          Collection<Object> paramList = new ArrayList<Object>();
          
    	  // Boundedness is checked before any predicate is built, so an unbounded query fails
    	  // before the repository is touched.
    	  isQueryBounded(query);
          IPredicate predicate = createPredicateForQuery(rtc, query , model, paramList, monitor);
          
          return executeQuery(rtc, model, predicate, paramList, maxQuerySize, monitor);
    }
    
    /**
     * A query is bounded when it cannot match every attribute in the repository. An equals or
     * has-attribute term is bounded, and a baseline term is not bounded on its own. An AND is
     * bounded when one child is, and an OR only when all children are. Failures surface as a
     * TeamRepositoryException.
     */
    private static void isQueryBounded(ScmQuery query) throws TeamRepositoryException {
    	
    	TeamRepositoryException unboundException = null ;
    	
    	Assert.isNotNull(query);

    	// A baseline term is rejected here. Below an AND it is still accepted, as long as a
    	// sibling term is bounded.
    	if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_BASELINE)) {
    		throw new TeamRepositoryException(Messages.getString("ExtendedAttributeQueryOperations_INVALID_ARGUMENT_16")); //$NON-NLS-1$   		
    	}
        if ( query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_EQUALS) || query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_HAS_ATTRIBUTE)) {
        	return;
        }
        Assert.isTrue(query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_AND) || query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_OR));
        
      	if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_AND)) {   		 
         // The first bounded child ends the search and clears any exception kept from earlier
         // children. The last child's exception is rethrown only when no child is bounded.
         for (Object arg : query.getChildren()) {
        	 if(arg instanceof ScmQuery){
        		 try {
        			 isQueryBounded((ScmQuery) arg) ;
        			 //Found a valid term that is enough
        			 unboundException = null;
        			 break;
        	     } catch ( TeamRepositoryException tre){
        	    	 unboundException = tre;
        	     }
            }
          }
      	 if ( unboundException != null ) {
      		 throw unboundException;
      	 }
        	  
        } else if (query.getOperation().equals(QueryNodeExtendedAttrHelper.OPERATION_OR)) {
        	// Every child must pass, so the first unbounded child's exception propagates
        	// unchanged.
        	for (Object arg : query.getChildren()) {
            	 if(arg instanceof ScmQuery){
            		 //Found and evaluate the term. All terms must be true for this to be bounded
            		 isQueryBounded((ScmQuery) arg) ;
            	 }
                }        	  
        }
    }
  
}
