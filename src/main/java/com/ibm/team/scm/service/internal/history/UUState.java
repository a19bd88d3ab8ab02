/*
 * Wraps an optional UUID as an IVState, where a null UUID is the absent state; equals and hashCode
 * go through isAbsent and stateId so states can serve as map keys.
 */
package com.ibm.team.scm.service.internal.history;

import com.ibm.team.repository.common.UUID;

public final class UUState implements IVState {
  
  /**
   * Shared absent state, built from a null UUID.
   */
  public static final IVState NULL_STATE = new UUState(null);
  
  private UUID stateUUID;
  
  public UUState(UUID uuid) {
    stateUUID = uuid;
  }

  public UUID getStateUUID() {
    return stateUUID;
  }

  public String stateId() {
    if (stateUUID == null) return null;
    return stateUUID.getUuidValue();
  }

  public boolean isAbsent() {
    if (stateUUID == null) return true;
    
    return false;
  }
  
  public boolean equals(Object o) {
    if (! (o instanceof IVState)) {
      return false;
    }

    IVState other = (IVState) o;
    
    // Absent states equal only absent states, so stateId is never compared when null.
    if (this.isAbsent()) {
      return other.isAbsent();
    }
    
    if (other.isAbsent()) {
      return false;
    }
    
    return this.stateId().equals(other.stateId());
  }
  
  // equals & hashCode are needed to use any impl of the IVState interface in a Map (or similar)
  public int hashCode() {
    if (this.isAbsent()) {
      // Every absent state gets this fixed hash, matching equals treating them alike.
      return 1235;
    } else {
      return this.stateId().hashCode();
    }
  }
  
  public String toString() {
    if (stateUUID == null) {
      return "[AnAbsentState]";
    }
    return stateUUID.getUuidValue();
  }
}
