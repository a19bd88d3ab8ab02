/*
 * Fetches the latest state of many managed items through the transaction context. Requests of up
 * to 2048 handles go out in one call, and longer lists are fetched in consecutive slices whose
 * results are joined in input order.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for fetching larger numbers of data items.
 */
public class FetchUtil {

    /**
     * Same as the four-argument form with both skip flags false.
     */
    public static <T extends ManagedItem> List<T> fetchAllLatest(List<? extends IManagedItemHandle> ids, ScmTransactionContext rtc)
            throws TeamRepositoryException {

        return fetchAllLatest(ids, rtc, false);
    }

    /**
     * Same as the four-argument form with skipPerm false.
     */
    public static <T extends ManagedItem> List<T> fetchAllLatest(List<? extends IManagedItemHandle> ids, ScmTransactionContext rtc, boolean skipNotFound)
            throws TeamRepositoryException {

        return fetchAllLatest(ids, rtc, skipNotFound, false);
    }

    public static <T extends ManagedItem> List<T> fetchAllLatest(List<? extends IManagedItemHandle> ids, ScmTransactionContext rtc, boolean skipNotFound, boolean skipPerm)
            throws TeamRepositoryException {

        int totalCount = ids.size();

        // Small requests go out in one fetch, larger ones in batches of 2048
        if (totalCount <= 2048) {
            // An empty list also takes this path, so a zero count never enters the loop.
            return rtc.fetchLatest(ids, skipNotFound, skipPerm);
        } else {
            List<T> finalResult = new ArrayList<T>(totalCount);

            int remainingCount = totalCount;
            int startIndex = 0;
            // Example: 5000 handles give batches of 2048, 2048 and 904 starting at indexes 0, 2048
            // and 4096, after which the remaining count reaches zero.
            while (remainingCount != 0) {
                int currentBatchSize = Math.min(2048, remainingCount);

                // The subList is a view into the caller's list, so the list must not change while
                // the loop runs.
                List<? extends IManagedItemHandle> subIds = ids.subList(startIndex, startIndex + currentBatchSize);
                List<T> subResult = rtc.fetchLatest(subIds, skipNotFound, skipPerm);

                finalResult.addAll(subResult);

                remainingCount -= currentBatchSize;
                startIndex += currentBatchSize;
            }

            return finalResult;
        }
    }
}
