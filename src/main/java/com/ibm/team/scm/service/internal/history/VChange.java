package com.ibm.team.scm.service.internal.history;

public final class VChange implements IVChange {
  // TODO internationalization
  
  private static final IVState[] EMPTY_STATE_LIST = new IVState[0]; // so we're not continually creating new empty list objects
  
  // LATER consider making all 3 states nullable, and add convenience methods to use if they are null
  
  private IVItem changeSet; // the change set that includes this change; if null, this is an uncommitted change
  private IVItem item; // use something else?
  
  private IVState beforeState; // when absent, this is an "add" 
  private IVState afterState; // when absent, this is a "delete"
  private IVState[] mergeStates = EMPTY_STATE_LIST; // when length is zero, this is a simple "modify"
    
  /**
   * The trailing changeSetId is ignored; the change gets no merge states, so it counts as a simple
   * two-state change.
   */
  public static VChange create(IVItem changeSet, IVItem item, IVState beforeState, IVState afterState, String changeSetId) {
    if (item == null) throw new IllegalArgumentException();
    if (beforeState == null) throw new IllegalArgumentException(); 
    if (afterState == null) throw new IllegalArgumentException();
    
    return new VChange(changeSet, item, beforeState, afterState);
  }

  /**
   * Every merge state must be non-null so equals can call equals on each one; the array is stored
   * as given, not copied.
   */
  public static VChange create(IVItem changeSet, IVItem item, IVState beforeState, IVState[] mergeStates, IVState afterState) {
    if (item == null) throw new IllegalArgumentException();
    if (beforeState == null) throw new IllegalArgumentException(); 
    if (afterState == null) throw new IllegalArgumentException();
    if (mergeStates == null) throw new IllegalArgumentException();
    for (int i = 0; i < mergeStates.length; i++) {
      IVState state = mergeStates[i];
      if (state == null) throw new IllegalArgumentException();
    }

    VChange result = new VChange(changeSet, item, beforeState, afterState);
    result.mergeStates = mergeStates;
    return result;
  }  

  private VChange(IVItem changeSet, IVItem item, IVState before, IVState after) {
    // LATER add args null checks?
    this.changeSet = changeSet;
    this.item = item;
    this.beforeState = before;
    this.afterState = after;
  }
  
  public int getKind() {
    // Delete is checked first, so a change with both states absent reports DELETE, not ADD.
    if (afterState.isAbsent()) {
      return DELETE;
    } else if (beforeState.isAbsent()) {
      return ADD;
    } else {
      return MODIFY;
    }
  }
  
  // potentially null for a delete (or an aborted add)
  // can assume it is the *same* change set here (sanity check code to confirm this?)
  public IVItem getChangeSet() {
    return changeSet;
  }
  
  public IVItem getItem() {
    return item;
  }

  // absent if this is an add
  public IVState beforeState() {
    return beforeState;
  }

  public IVState afterState() {
    return afterState;
  }
  
  public IVState[] mergeStates() {
    return mergeStates;
  }
  
  public boolean equals(Object o) {
    if (! (o instanceof IVChange)) {
      return false;
    }

    // The identity check comes after the type check, so it only skips the field-by-field
    // comparison.
    if (o == this) {
      return true;
    }
    
    IVChange other = (IVChange) o;
    
    // A change set is compared only when both sides have one; an uncommitted change equals a
    // committed change that matches it in every other field.
    if (this.changeSet != null && other.getChangeSet() != null) {
      if (! this.changeSet.equals(other.getChangeSet())) return false;  // TODO does this work in the null case? (both, one)
    }
    if (! this.item.equals(other.getItem())) return false;
    if (! this.beforeState.equals(other.beforeState())) return false;
    if (! this.afterState.equals(other.afterState())) return false;
    
    // Merge states must match in both count and order for the changes to be equal.
    if (this.mergeStates.length != other.mergeStates().length) return false;
    for (int i = 0; i < this.mergeStates.length; i++) {
      if (! this.mergeStates[i].equals(other.mergeStates()[i])) {
        return false;
      }
    }
    
    return true;
  }
  
  public int hashCode() { // TODO is this implementation too simple/naive?
    // The change set and merge states are left out: equals ignores a missing change set, and
    // equal changes have equal items and states.
    return item.hashCode() + beforeState.hashCode() + afterState.hashCode();
  }
  
  public String toString() { 
    // TODO this will probably look better on a single-line if they then take the distinct set as a string
    StringBuffer b = new StringBuffer(10);

    b.append(beforeState);
    
    // mergeStates starts as an empty array and create rejects null, so this guard never turns out
    // false.
    if (mergeStates != null) {
      for (int i = 0; i < mergeStates.length; i++) {
        b.append("&");
        b.append(mergeStates[i]);
      }
    }
  
    // Produces text such as "before&merge1&merge2->after", where an absent state prints as
    // "[AnAbsentState]".
    b.append("->");
    b.append(afterState);

    return b.toString();
  }
  
}
