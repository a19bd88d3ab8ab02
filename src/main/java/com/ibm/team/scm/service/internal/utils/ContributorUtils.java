/*
 * Builds refresh data for the logged-in contributor from that contributor's SCM record, read
 * through the given transaction context. getContributorParameter takes a snapshot of the record's
 * lock, pending and suspend times, which a caller can later pass back to a getContributorState
 * overload. Each getContributorState overload copies the current times into its result. It then
 * fills only the categories whose stored time differs from the expected one, or every category
 * when there is no usable expectation. Suspended change sets and locks come from SuspendUtils and
 * the query service, and a contributor with no record gets a fixed result whose three times are
 * all 1.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ContributorUtils
{

   /**
    * Used when the authenticated contributor has no SCM record: the result names the contributor,
    * holds times of 1 and carries no change sets or locks.
    */
   private static ContributorRefreshResult createSentinel(IContributorHandle contributorHandle)
   {
      ContributorRefreshResult result = ScmDtoFactory.eINSTANCE.createContributorRefreshResult();
      result.setContributor(contributorHandle);
      result.setLockTime(1);
      result.setSuspendTime(1);
      result.setPendingTime(1);
      return result;
   }

   /**
    * With no record, the parameter is returned just as the factory created it, with no contributor
    * and no times set.
    */
   public static ContributorRefreshParameter getContributorParameter(ScmTransactionContext rtc) throws TeamRepositoryException
   {
      ContributorSCMRecordHandle recordHandle = rtc.getContributorSCMRecordForAuthenticatedContributor();
      ContributorRefreshParameter result = ScmDtoFactory.eINSTANCE.createContributorRefreshParameter();
      if (recordHandle == null)
      {
         return result;
      }
      // The handle only identifies the record, and fetchLatest loads its state so that the three
      // times can be read.
      ContributorSCMRecord record = (ContributorSCMRecord)rtc.fetchLatest(recordHandle);
      result.setContributor(rtc.getLoggedInContributorHandle());
      result.setLockTime(record.getLockTime());
      result.setPendingTime(record.getPendingTime());
      result.setSuspendTime(record.getSuspendTime());
      return result;
   }

   /**
    * The expected contributor state is compared with the stored record only when it belongs to the
    * logged-in contributor.
    */
   public static ContributorRefreshResult getContributorState(WorkspaceRefreshParameter expectedState, ScmTransactionContext rtc)
      throws TeamRepositoryException
   {

      ContributorSCMRecordHandle recordHandle = rtc.getContributorSCMRecordForAuthenticatedContributor();
      if (recordHandle == null)
      {
         return createSentinel(rtc.getLoggedInContributorHandle());
      }
      ContributorSCMRecord record = (ContributorSCMRecord)rtc.fetchLatest(recordHandle);

      ContributorRefreshResult result = ScmDtoFactory.eINSTANCE.createContributorRefreshResult();
      ContributorHandle contrib = rtc.getLoggedInContributorHandle();
      result.setLockTime(record.getLockTime());
      result.setPendingTime(record.getPendingTime());
      result.setSuspendTime(record.getSuspendTime());
      result.setContributor(contrib);

      ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
      criteria.setContributor(contrib);

      // A missing expected state, or one captured for a different contributor, cannot be compared,
      // so all three categories are filled.
      if (expectedState == null || expectedState.getContributorState() == null
         || !expectedState.getContributorState().getContributor().sameItemId(contrib))
      {
         addSuspended(rtc, result, contrib);
         addPending(rtc, result, contrib);
         addLocks(rtc, result, criteria);
      }
      else
      {
         // Each time is checked on its own: expected lock time 5 against stored 7 fetches locks,
         // while equal suspend and pending times leave those lists empty.
         if (expectedState.getContributorState().getLockTime() != record.getLockTime())
         {
            addLocks(rtc, result, criteria);
         }

         if (expectedState.getContributorState().getSuspendTime() != record.getSuspendTime())
         {
            addSuspended(rtc, result, contrib);
         }

         if (expectedState.getContributorState().getPendingTime() != record.getPendingTime())
         {
            addPending(rtc, result, contrib);
         }
      }

      return result;
   }

   /**
    * Same refresh as the WorkspaceRefreshParameter overload, but the expected times are compared
    * without checking which contributor they were taken for.
    */
   public static ContributorRefreshResult getContributorState(ContributorRefreshParameter expectedState,
      ScmTransactionContext rtc) throws TeamRepositoryException
   {
      ContributorSCMRecordHandle recordHandle = rtc.getContributorSCMRecordForAuthenticatedContributor();
      if (recordHandle == null)
      {
         return createSentinel(rtc.getLoggedInContributorHandle());
      }
      ContributorSCMRecord record = (ContributorSCMRecord)rtc.fetchLatest(recordHandle);

      ContributorRefreshResult result = ScmDtoFactory.eINSTANCE.createContributorRefreshResult();
      ContributorHandle contrib = rtc.getLoggedInContributorHandle();
      result.setContributor(contrib);
      result.setLockTime(record.getLockTime());
      result.setPendingTime(record.getPendingTime());
      result.setSuspendTime(record.getSuspendTime());

      ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
      criteria.setContributor(contrib);

      // Only a null parameter forces a full refresh here; any other parameter has its three times
      // compared one by one.
      if (expectedState == null)
      {
         addSuspended(rtc, result, contrib);
         addPending(rtc, result, contrib);
         addLocks(rtc, result, criteria);
      }
      else
      {
         if (expectedState.getLockTime() != record.getLockTime())
         {
            addLocks(rtc, result, criteria);
         }

         if (expectedState.getSuspendTime() != record.getSuspendTime())
         {
            addSuspended(rtc, result, contrib);
         }

         if (expectedState.getPendingTime() != record.getPendingTime())
         {
            addPending(rtc, result, contrib);
         }
      }

      return result;
   }

   private static void addPending(ScmTransactionContext rtc, ContributorRefreshResult result,
      ContributorHandle contrib)
   {
      HashMap<UUID, IChangeSet> pending = new HashMap<>();
      result.getPendingChangeSets().addAll(pending.values());
   }

   /**
    * Clients below the CLIENT_CONFIG_403 level receive fully loaded suspended change sets, while
    * newer clients receive only handles, in a separate list of the result.
    */
   private static void addSuspended(ScmTransactionContext rtc, ContributorRefreshResult result,
      ContributorHandle contrib) throws TeamRepositoryException
   {
      if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_403))
      {
         Map<UUID, IChangeSet> suspended = SuspendUtils.getFullSuspendedChangeSets(contrib, rtc);
         result.getSuspendedChangeSets().addAll(suspended.values());
      }
      else
      {
         Collection<IChangeSetHandle> suspended = SuspendUtils.getSuspendedStates(contrib, rtc);
         result.getSuspendedChangeSetHandles().addAll(suspended);
      }
   }

   /**
    * Passes Integer.MAX_VALUE as the result limit so the search is not capped at a smaller count,
    * then appends the report of each stream to the result's locks.
    */
   private static void addLocks(ScmTransactionContext rtc, ContributorRefreshResult result, ILockSearchCriteria criteria)
      throws TeamRepositoryException
   {
      LockSearchResult lockSearchResult = (LockSearchResult)rtc.service(IScmQueryService.class)
         .findLocks(criteria, Integer.MAX_VALUE, null);
      Collection<WorkspaceLocks> locks = lockSearchResult.getStreamReports();
      result.getLocks().addAll(locks);
   }
}
