package com.ibm.team.scm.service.internal.history;

public interface IVItem {
  
  /**
   * Equality of items is defined by this identifier, so two items with equal ids are the same
   * item.
   */
  public String itemId();

  public boolean equals(Object o);
  // TODO maybe the hashCode too? so they can be used as keys in Maps?
  
  // LATER maybe a add'l "getProperties" method if we want to associate some 
  // metadata with the item id, e.g. "path" in the source tree (in the path 
  // scheme)
}
