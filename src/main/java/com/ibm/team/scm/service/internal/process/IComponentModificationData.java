package com.ibm.team.scm.service.internal.process;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

/**
 * this class is the server-private representation of data about a component.
 * Basically a diff decriptor for components.
 *
 */
public interface IComponentModificationData {

	/**
	 * Determines which getters are meaningful: name getters for CREATE and RENAME, owner getters
	 * for CREATE and CHANGE_OWNER.
	 */
	public static enum OpType { CREATE, RENAME, CHANGE_OWNER };

	/**
	 * Returns the type of data.
	 * @return the operation type which is one of OpType values
	 */
	public OpType getOpType();

	/**
	 * Returns the component's name (for (CREATE, RENAME) operations)
	 * @return the name 
	 */
	public String getNewName();

	/**
	 * Returns the component's new owner (for CREATE and CHANGE_OWNER operations)
	 * @return workspace/personal component contributor
	 */
	public IAuditableHandle getNewOwner();
	/**
	 * Returns the component's old owner (for CHANGE_OWNER operations)
	 * @return workspace/personal component contributor
	 */
	public IAuditableHandle getPreviousOwner() throws TeamRepositoryException;

	/**
	 * Returns the component's previous name (for RENAME operations)
	 * @return the name 
	 */
	public String getPreviousName();

	/**
	 * Returns the component that is the subject of this data
	 * @return a component to which this operation was applied
	 */
	public IComponentHandle getComponent();
}
