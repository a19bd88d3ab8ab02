package com.ibm.team.scm.service.internal.history;

public interface IVChange {
  // LATER think about whether a change could include an item rename
  
  public static final int MODIFY = 0;
  public static final int DELETE = 1;
  public static final int ADD = 2;
  
  /**
   * The kind is one of MODIFY, DELETE or ADD; an absent after state counts as DELETE even when the
   * before state is absent too.
   */
  public int getKind();
  
  /***
   * @return the change set that has this change
   */
  public IVItem getChangeSet();
  
  public IVItem getItem();
  
  public IVState beforeState();
  public IVState afterState();
  public IVState[] mergeStates();
  
  public boolean equals(Object o);
  
}
