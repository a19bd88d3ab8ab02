/*
 * Validates the parameter objects of the SCM search REST calls and turns read-scope strings into
 * IReadScope objects. Each public validate overload checks one parameter type through shared
 * private checks: name and kind pairing, the parallel owner and read-scope arrays, and UUID
 * parsing. The checks report a rejection by throwing a TeamRepositoryException that wraps an
 * IllegalArgumentException. getReadScopes builds scopes from parallel type and context-id arrays
 * and looks process areas up through the helper's repository item service. getMaxResultSize caps a
 * requested result count at 512.
 */
package com.ibm.team.scm.service.internal.rest.search;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchRestUtil {

	/**
	 * Workspace searches use every shared check. A name filter is checked against its own kind,
	 * and the owner and read-scope arrays are checked as groups.
	 */
	public static void validate(IScmRestService2.ParmsSearchWorkspaces p) throws TeamRepositoryException {
		
		if(p==null)throw new TeamRepositoryException(new IllegalArgumentException());

		checkNameAndKind(p.workspaceName,p.workspaceNameKind);
		checkNameAndKind(p.ownerName,p.ownerNameKind);
		checkWorkspaceKind(p.workspaceKind);
		checkFlow(p.flowFilterItemId,p.flowType);
		checkOwners(p.ownerItemTypeNamespace,p.ownerItemType,p.ownerItemItemId);
		checkReadScopes(p.readScopeType,p.readScopeContextId);
	}


	/**
	 * Owners arrive as three parallel arrays, where index i of each describes one owner. Either
	 * all three are absent, or all three are present with the same length.
	 */
	private static void checkOwners(String[] ownerItemTypeNamespace, String[] ownerItemType, String[] ownerItemItemId) throws TeamRepositoryException {
		
		
		if(ownerItemItemId==null&&ownerItemType==null&&ownerItemTypeNamespace==null)return;
		
		if((ownerItemItemId==null)||(ownerItemType==null)||(ownerItemTypeNamespace==null)) throw new TeamRepositoryException(new IllegalArgumentException());
		
		if(ownerItemItemId.length!=ownerItemType.length) throw new TeamRepositoryException(new IllegalArgumentException());
		if(ownerItemItemId.length!=ownerItemTypeNamespace.length) throw new TeamRepositoryException(new IllegalArgumentException());
		
	
		// Only the item ids must parse as UUIDs. The namespace and type entries only have to be
		// non-null.
		checkUuids(ownerItemItemId);
		
		checkForNulls(ownerItemTypeNamespace);
		checkForNulls(ownerItemType);
		
		
	}

	/**
	 * Read scopes arrive as parallel type and context-id arrays, both absent or both present.
	 * Context ids may hold null entries, but type entries may not.
	 */
	private static void checkReadScopes(String[] readItemType, String[] readContextId) throws TeamRepositoryException {
		
		if(readItemType==null&&readContextId==null)return;
		
		if((readItemType==null)||(readContextId==null)) throw new TeamRepositoryException(new IllegalArgumentException());
		
		if(readItemType.length!=readContextId.length) throw new TeamRepositoryException(new IllegalArgumentException());
		
		if(readItemType.length!=readContextId.length) throw new TeamRepositoryException(new IllegalArgumentException());
		
		// Type entries are compared with equals below, so a null type is rejected here first.
		checkForNulls(readItemType);
		
		//Check that one is not null per type
		for(int i=0;i<readItemType.length;i++){
			// These two scope types cannot be built meaningfully without a target id. Other types,
			// such as public_scope, accept a null context id.
			if(readItemType[i].equals("access_group_scope")||readItemType[i].equals("contributor_deferring_scope")){
				
				if(readContextId[i]==null) 
					throw new TeamRepositoryException(new IllegalArgumentException());
				
			}
			if(readContextId[i]!=null)checkUuid(readContextId[i]);
		}
		
		
	}

	private static void checkForNulls(String[] values) throws TeamRepositoryException {
		for(String s:values){
			if(s==null)throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
	}

	private static void checkUuids(String[] ids) throws TeamRepositoryException{

		for(String id:ids){
			checkUuid(id);
		}
		
	}

	/**
	 * Passing neither value is allowed. A flow filter id must be a UUID and must be paired with
	 * the flow type "ACCEPT" or "DELIVER". A flow type with no id is accepted as is.
	 */
	private static void checkFlow(String flowFilterItemId, String flowType) throws TeamRepositoryException {
		
		if(flowFilterItemId==null&&flowType==null)return;
		
		if((flowFilterItemId!=null)){
			
			checkUuid(flowFilterItemId);
			
			if((flowType.equals("ACCEPT")||(flowType.equals("DELIVER")))){
				
				
				return;
			}
			
			throw new TeamRepositoryException(new IllegalArgumentException());
			
			
		}

		
		
	}
	
	
	
	
	/**
	 * Only the parse matters and the parsed value is discarded. The library's
	 * IllegalArgumentException is rethrown as a TeamRepositoryException, so callers see a single
	 * exception type.
	 */
	private static void checkUuid(String id) throws TeamRepositoryException{
		try{
			UUID uuid=UUID.valueOf(id);
		}catch(IllegalArgumentException e){
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
	}

	/**
	 * A null kind is accepted. Otherwise only these three exact, case-sensitive values pass.
	 */
	private static void checkWorkspaceKind(String workspaceKind) throws TeamRepositoryException {
		if(workspaceKind==null)return;
		
		if(workspaceKind.equals("both"))return;
		if(workspaceKind.equals("streams"))return;
		if(workspaceKind.equals("workspaces"))return;
		
		throw new TeamRepositoryException(new IllegalArgumentException());
	}

	/**
	 * The kind is checked only when a name is given. A kind sent without a name passes unchecked.
	 */
	private static void checkNameAndKind(String name, String kind) throws TeamRepositoryException {
		if(name!=null){
			if(kind==null)throw new TeamRepositoryException(new IllegalArgumentException());
			checkNameKind(kind);
		}
	}

	/**
	 * Matching is case-sensitive, so "Exact" is rejected.
	 */
	private static void checkNameKind(String kind) throws TeamRepositoryException {
		if(kind.equals("partial ignorecase"))return;
		if(kind.equals("partial"))return;
		if(kind.equals("exact"))return;
		
		throw new TeamRepositoryException(new IllegalArgumentException());
	}

	/**
	 * Component searches reuse the name, owner and read-scope checks. They have no workspace-kind
	 * or flow filters.
	 */
	public static void validate(IScmRestService2.ParmsSearchComponents parms)throws TeamRepositoryException{
		if(parms==null)throw new TeamRepositoryException(new IllegalArgumentException());

		checkNameAndKind(parms.componentName,parms.componentNameKind);
		
		checkOwners(parms.ownerItemTypeNamespace,parms.ownerItemType,parms.ownerItemItemId);
		checkReadScopes(parms.readScopeType,parms.readScopeContextId);
	}
	
	public static void validate(IScmRestService2.ParmsSearchBaselines parms)throws TeamRepositoryException{
		if(parms==null)throw new TeamRepositoryException(new IllegalArgumentException());
		
		// The component id is the one required field of a baseline search. It must be present and
		// parse as a UUID.
		if(parms.componentId==null)throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkUuid(parms.componentId);
		
		checkNameAndKind(parms.baselineName,parms.baselineNameKind);
		
		// The creator ids are optional. When the array is given, every entry must parse as a UUID.
		if(parms.creatorItemItemId!=null)checkUuids(parms.creatorItemItemId);
		
	}
	
	public static void validate(IScmRestService2.ParmsSearchBaselineSets parms)throws TeamRepositoryException{

		if(parms==null)throw new TeamRepositoryException(new IllegalArgumentException());

		checkNameAndKind(parms.baselineSetName, parms.baselineSetNameKind);
		
		// Both ids are optional and are checked only when present.
		if(parms.workspaceItemId!=null)checkUuid(parms.workspaceItemId);
		
		if(parms.processAreaItemItemId!=null)checkUuid(parms.processAreaItemItemId);
	}
	
	
	/**
	 * Zero or a negative request means no explicit limit and yields 512. Larger requests are
	 * capped. For example, 1000 gives 512, and 100 gives 100.
	 */
	static int getMaxResultSize(int requestedMaxSize) {
		if(requestedMaxSize<=0) return 512;
		return Math.min(requestedMaxSize, 512);
	}
	
	/**
	 * Every id field here is an optional filter. Each one is checked as a UUID only when it is
	 * present.
	 */
	public static void validate(IScmRestService2.ParmsSearchChangeSets parms)throws TeamRepositoryException{

		if(parms==null)throw new TeamRepositoryException(new IllegalArgumentException());

		if(parms.authorId!=null)checkUuid(parms.authorId);
		
		if(parms.componentItemId!=null)checkUuid(parms.componentItemId);
		
		if(parms.itemItemId!=null)checkUuid(parms.itemItemId);
		
		if(parms.suspendedByContributorId!=null)checkUuid(parms.suspendedByContributorId);
		
		if(parms.workspaceOrStreamItemId!=null)checkUuid(parms.workspaceOrStreamItemId);
		
		if(parms.portId!=null)checkUuid(parms.portId);
		
		
	}


	/**
	 * Every component id in the request must parse as a UUID.
	 */
	public static void validate(IScmRestService2.ParmsGetComponentsById p) throws TeamRepositoryException {
		
		checkUuids(p.componentItemIds);
		
		
	}


	/**
	 * The output can hold more scopes than there are input types, because deferring_project adds
	 * two scopes. For example, ["public_scope","deferring_project"] yields three scopes. An
	 * unknown type throws a plain IllegalArgumentException rather than a TeamRepositoryException.
	 */
	public static List<IReadScope> getReadScopes(String[] readScopeTypes, String[] readScopeContextIds, ServiceHelperForScm helper) throws TeamRepositoryException {
		
		if(readScopeTypes.length==0)return Collections.emptyList();
		
		List<IReadScope>readScopes=new ArrayList<IReadScope>();
		for(int i=0;i<readScopeTypes.length;i++){
			
			String readScopeType=readScopeTypes[i];
			UUID readScopeContextId=null;
			
			// A missing array, a shorter array, a null entry or an empty string all mean there is
			// no context for index i. The no-argument factory variants below handle that case.
			if(readScopeContextIds!=null&&readScopeContextIds.length>i&&readScopeContextIds[i]!=null&&readScopeContextIds[i].length()>0){
				readScopeContextId=UUID.valueOf(readScopeContextIds[i]);
			}
			
			//public_scope
		//private_scope
		//process_area_scope
		//team_area_private_scope
		//contributor_deferring_scope
		//access_group_scope
		//deferring_project

			IReadScope readScope=null;
			if(readScopeType.equals("public_scope")){
				
				readScope=IReadScope.FACTORY.createPublicScope();
				
			}else if(readScopeType.equals("private_scope")){
				
				readScope=IReadScope.FACTORY.createPrivateScope();
				
			}else if(readScopeType.equals("process_area_scope")){
				
				// Only this branch consults the repository, because the id may name either a
				// project area or a team area.
				if(readScopeContextId!=null){
					
					IProcessAreaHandle procArea=null;
					procArea = getProcessAreaHandle( readScopeContextId, helper);
					
					readScope=IReadScope.FACTORY.createProcessAreaScope(procArea);
				}else{
					readScope=IReadScope.FACTORY.createProcessAreaScope();
				}
				
			}else if(readScopeType.equals("team_area_private_scope")){
				
				if(readScopeContextId!=null){

					// The handle is built directly from the id, without fetching, so an unknown id
					// is not detected here.
					ITeamAreaHandle teamArea = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(readScopeContextId, null);
				
					readScope=IReadScope.FACTORY.createTeamAreaPrivateScope(teamArea);
				}else{
					readScope=IReadScope.FACTORY.createTeamAreaPrivateScope();
				}
				
			}else if(readScopeType.equals("contributor_deferring_scope")){

				if(readScopeContextId!=null){

					IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(readScopeContextId, null);
				
					readScope=IReadScope.FACTORY.createContributorDeferringScope(projectArea);
				}else{
					readScope=IReadScope.FACTORY.createContributorDeferringScope();
				}
				
			}else if(readScopeType.equals("access_group_scope")){


				if(readScopeContextId!=null){
					
					// The factory returns the interface type, so the cast to AccessGroupScope is
					// needed to set the group id.
					AccessGroupScope r=(AccessGroupScope) IReadScope.FACTORY.createAccessGroupScope();
					r.setAccessGroupId(readScopeContextId);
					readScope=r;

				}else{
					readScope=IReadScope.FACTORY.createAccessGroupScope();
				}
				
			}else if(readScopeType.equals("deferring_project")){
				
				if(readScopeContextId!=null){
					IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(readScopeContextId, null);
					// One deferring_project entry adds a contributor deferring scope here. The
					// process area scope that follows is added after the if/else chain, both for
					// the same project area.
					readScopes.add(IReadScope.FACTORY.createContributorDeferringScope(projectArea));
					readScope=IReadScope.FACTORY.createProcessAreaScope(projectArea);
				}else{
					readScopes.add(IReadScope.FACTORY.createContributorDeferringScope());
					readScope=IReadScope.FACTORY.createProcessAreaScope();
				}
				
			}else throw new IllegalArgumentException();
			
			readScopes.add(readScope);
			
		}
		
		
		return readScopes;
	}

	/**
	 * Resolves an id of unknown kind by trying it first as a project area and then as a team area.
	 * The method returns the handle of the fetched item, or null if neither lookup finds it.
	 * ItemNotFoundException is swallowed, but any other TeamRepositoryException propagates to the
	 * caller.
	 */
	private static IProcessAreaHandle getProcessAreaHandle(UUID readScopeContextId, ServiceHelperForScm helper) throws TeamRepositoryException {
		
		//try project area first
		IProcessAreaHandle procArea = (IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(readScopeContextId, null);
        try {
        	IProcessArea processArea = (IProcessArea) helper.getRepoItemService().fetchItem(procArea, null);
        	return (IProcessAreaHandle)processArea.getItemHandle();
        } catch (ItemNotFoundException e) {
            // Not a project area, might be a team area
        }
        
        //then team area
        try {
        	// The id is retried as a team area handle, because the project-area fetch above found
        	// nothing.
        	procArea = (IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(readScopeContextId, null);
	        IProcessArea processArea = (IProcessArea) helper.getRepoItemService().fetchItem(procArea, null);
	        return (IProcessAreaHandle)processArea.getItemHandle();
        } catch (ItemNotFoundException e) {
            // Not a team area - give up.
        }
        
        return null;
	}


}
