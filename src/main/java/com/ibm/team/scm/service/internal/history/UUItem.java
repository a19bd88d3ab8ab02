package com.ibm.team.scm.service.internal.history;

import com.ibm.team.repository.common.UUID;

// just a simple identifier, that happens to be internally
// represented using a UUID (but could just have easily been
// a path, or a long)
// LATER looks like a path item version (path string, version/uuid) is 
// going to be an even more commonly-needed representation

public final class UUItem implements IVItem {
  
  private UUID itemUUID;
  
  /**
   * The UUID is not checked for null here; a null one makes itemId, equals and hashCode throw.
   */
  public UUItem(UUID uuid) {
    itemUUID = uuid;
  }  
  
  public UUID getItemUUID() {
    return itemUUID;
  }
  
  // IVItem:

  public String itemId() {
    return itemUUID.getUuidValue();
  }
  
  // should basically work as key in a map (so, equals(hashCode) needed)
  public boolean equals(Object o) {
    // Compares against any IVItem by itemId, so a UUItem can equal an item of another class with
    // the same id.
    if (! (o instanceof IVItem)) {
      return false;
    }

    IVItem other = (IVItem) o;
    
    // TODO does this work in the null case? (both, one) 
    return this.itemId().equals(other.itemId());
  }
  
  // WARNING both equals AND hashCode are needed to use anything of this type as a Map Key
  public int hashCode() {
    // Derived from itemId to stay consistent with equals.
    return this.itemId().hashCode();
  }
  
  public String toString() {
    return itemId();
  }
}
