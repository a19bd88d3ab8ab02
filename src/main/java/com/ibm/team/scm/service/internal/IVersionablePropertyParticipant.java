package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

import java.util.List;

/** Participant for the validation and generation of properties associated with a versionable item */
public interface IVersionablePropertyParticipant {

    /** Validate a set of items.  this should gather up any exceptions into a single exception. */
    public void validateItems(IVersionable[] items) throws PropertyConstraintException;

    /** According details to the properties that will be required to be created after this merge.  Details can be text, generated ids,
     * etc.
     *  
     * @param workspace
     * @param ourReport
     * @param theirReport
     * @return the details in plain text.
     */
    public List<String> produceNewMergeDetails(IWorkspaceHandle workspace, IItemConflictReport ourReport,
                                               IItemConflictReport theirReport);
}
