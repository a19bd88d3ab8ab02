package com.ibm.team.scm.service.internal.history;

import com.ibm.team.repository.common.UUID;

public interface IVState {
  
  /**
   * An absent state stands for the item not existing, before an add or after a delete.
   */
  public boolean isAbsent();
  
  public String stateId();
  
  public boolean equals(Object o);
  
  // may be null for an absent state
  public UUID getStateUUID();
  // TODO maybe the hashCode too? so they can be used as keys in Maps?
  
  // LATER maybe a add'l "getProperties" method if we want to associate some 
  // metadata with the item id, e.g. a hash or date
  
}
