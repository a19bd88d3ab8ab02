package com.ibm.team.scm.service.extension;

import com.ibm.team.scm.common.dto.IItemConflictReport;

/**
 * An {@link IVersionableItemTypeProvider} is a hook that an application
 * versionable extension can implement to provide custom animation logic which
 * will be triggered whenever SCM ContentChangeAnimationCalculatorService
 * calculates a change animation for an {@link IVersionableItemTypeProvider}
 * which has been registered with the SCM service.
 * 
 */
public interface IVersionableItemTypeProvider {

    /**
     * @param report - a report with all animation flags that are directly
     * determined from the changes in the change set. The report element should
     * be updated to remove flags that are not applicable or add new flags
     * relevant to the application versionable extension
     * @return 0 for no flags to be calculated (delta element will not
     *  result in a match for the application extension), or a mask of
     *  the flags that are to be searched for (at least one of them must appear
     *  in the report for the application extension to be included in the delta.)
     */
    public long calculateCustomItemTypeFlags(IItemConflictReport report);

}
