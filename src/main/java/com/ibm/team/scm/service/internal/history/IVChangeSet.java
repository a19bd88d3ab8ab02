/*
 * Exposes a change set's contents through a single changes() map.
 */
package com.ibm.team.scm.service.internal.history;

import java.util.Map;

public interface IVChangeSet {
  
  public Map /*<IVItem itemId, IVChange>*/ changes();
  
}
