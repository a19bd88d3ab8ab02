package com.ibm.team.scm.service.internal;

import com.ibm.team.scm.common.internal.StateSelection;

import java.util.Collection;

/**
 * Each getter must return a non-null collection. Callers iterate over the results without checking
 * for null.
 */
public interface IFinalizedStateSelections  {	    
	/**
	 * Returns the list of files added.
	 * 
	 * @return  a non-null but possibly empty collection
	 */
	public Collection<StateSelection> getAdditions();

	/**
	 * Returns the list of files with unconflicted modifications.
	 * 
	 * @return  a non-null but possibly empty collection
	 */
	public Collection<StateSelection> getModifications();
    
    /**
     * Returns the list of files deleted
     *  
     * @return  a non-null but possibly empty collection.  Files are in reverse path order.
     */
    public Collection<StateSelection> getDeletions();
}
