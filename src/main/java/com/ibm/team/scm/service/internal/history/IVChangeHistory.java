package com.ibm.team.scm.service.internal.history;

import java.util.List;

/**
 * A history is an initial fragment of a branch's history, and can be compared with another history
 * to find what each side has that the other lacks.
 */
public interface IVChangeHistory {
  // TODO are there other things we can do with history besides just get it?
  
  // LATER will we need something that works around whatever limit we have on
  // the maximum # of changes available in a single history view fetch?

  public static interface IChangeHistorySyncReport {
    
    /**
     * @return The most recent shared history.
     */
    public IVChangeHistory commonHistory();
    
    /**
     * @return The newest change sets (in order, oldest first, forwards
     * from commonHistory) on the other history, and that can be copied
     * over to this history. Might be empty list if this history is ahead 
     * of other history.
     */
    public List /*IVItem*/ incomingChangeSets();
    
    /**
     * @return The newest change sets (in order, oldest first, forwards
     * from commonHistory) on *this* history, and that are ahead of the other
     * history; outbound from this history and into the other.Might be empty 
     * list if this history is behind other history.
     */
    public List /*IVItem*/ outgoingChangeSets();
  }

  
  /**
   * The complete history of this branch, all the way back to its origin.
   * This history will include changes on this branch as well as any parents.
   */
  public List /*ChangeSet*/ recentChanges();
  
  /**
   * @return the history (including change sets, connections with lower level 
   * histories, etc... prior to the current history.
   */
  public IVChangeHistory previousHistory();
  
  /**
   * @return a list of all ancestors (parents) of this history, including this
   * one, ordered by closeness in history - this on first, then its closest
   * ancestor, then *that's* closest ancestor, and so on.
   */
  public List /*IVHistory*/ allPreviousHistories();
  
  /**
   * @param otherHistory Another initial fragment of history
   * @return A complex report about the difference(s) between these histories. 
   */
  public IChangeHistorySyncReport compareChangeHistories(IVChangeHistory otherHistory);

  
}
