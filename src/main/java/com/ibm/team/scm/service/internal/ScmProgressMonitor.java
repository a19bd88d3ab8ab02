package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Encapsulates management of a progress monitor item, including checking whether
 * it has been canceled and storing status info.
 */
public class ScmProgressMonitor
{
   private final IRepositoryProgressMonitorHandle monitor;
   private final AbstractScmService context;

   /**
    * Check whether the given monitor has been cancelled. If it has, throw
    * a repository exception.
    * 
    * @param itemService
    * @param monitor
    * @throws TeamRepositoryException
    */
   public static void checkCancelled(IRepositoryItemService itemService, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
      // nothing to check without a monitor
      if(monitor == null) return;
      boolean cancelled = false;
      try
      {
         // A monitor item that was never stored counts as not cancelled; any other read failure
         // also yields false, so this method only throws when the stored item says it was
         // cancelled.
         IRepositoryProgressMonitor item = (IRepositoryProgressMonitor)itemService.fetchItem(monitor, IRepositoryItemService.COMPLETE);
         cancelled = item.isCancelled();
      }
      catch(ItemNotFoundException e) { cancelled = false; }
      catch(TeamRepositoryException e)
      {
         // failures to read the monitor are treated as not cancelled
      }
      // Cancellation is reported as a TeamRepositoryException wrapping OperationCanceledException,
      // so callers see it through their usual repository error path.
      if(cancelled)
         throw new TeamRepositoryException(new OperationCanceledException());
   }
   
   /**
    * Construct a monitor
    * 
    * @param context
    * @param monitor
    */
   public ScmProgressMonitor(AbstractScmService context, IRepositoryProgressMonitorHandle monitor) {
      this.context = context;
      this.monitor = monitor;
   }
   
   /**
    * Check whether this monitor has been cancelled
    * @throws TeamRepositoryException 
    */
   public void checkCancelled() throws TeamRepositoryException {
      // Resolves the item service on each call rather than caching it.
      checkCancelled(getItemService(), monitor);
   }

   /**
    * Set a user-readable message indicating the operation status
    * @param message the status message
    */
   public void setMessage(String message) {
      // Every failure, including runtime errors, is logged as a warning and swallowed, so a status
      // update can never abort the operation it reports on.
      try
      {
         IRepositoryProgressMonitor item;
         try
         {
            item = (IRepositoryProgressMonitor)getItemService().fetchItem(monitor, IRepositoryItemService.COMPLETE);
         }
         catch (ItemNotFoundException e)
         {
            // No monitor item exists yet, so a new one is created; the item id set below makes the
            // save land under the handle's id.
            item = (IRepositoryProgressMonitor)IRepositoryProgressMonitor.RepositoryMonitorFactory.ITEM_TYPE.createItem();
         }

         // Fetched items are not edited directly; changes go through a working copy that is then
         // saved.
         RepositoryProgressMonitor workingCopy = (RepositoryProgressMonitor)item.getWorkingCopy();
         workingCopy.setItemId(monitor.getItemId());
         workingCopy.setMessage(message);
         saveMonitor(workingCopy);
      }
      catch (Throwable e)
      {
         ((AbstractScmService)getScmService()).getLog().warn(Messages.getString("ScmProgressMonitor.FAILURE_SET"), e); //$NON-NLS-1$
      }
   }

   /**
    * Save the state of the monitor
    * @param workingCopy
    * @throws TeamRepositoryException
    */
   public void saveMonitor(RepositoryProgressMonitor workingCopy) throws TeamRepositoryException {
      getScmService().saveProgress(workingCopy);
   }

   private IRepositoryItemService getItemService() throws TeamRepositoryException {
      return context.getRepositoryItemServiceForScm();
   }

   private IScmService getScmService() {
      return context.getScmService();
   }
}
