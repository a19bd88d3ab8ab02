/*
 * Holds two lists of change set handles, outgoing and incoming.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.List;

public class LightWeightCompareReport {
  private List<IChangeSetHandle> outgoing;
  private List<IChangeSetHandle> incoming;
  
  /**
   * Both lists must be non-null; they are stored and returned as given, so later changes to them
   * show through the accessors.
   */
  public LightWeightCompareReport(List<IChangeSetHandle> out, List<IChangeSetHandle> in) {
    if (out == null)
      throw new IllegalArgumentException();
    if (in == null)
      throw new IllegalArgumentException();
    outgoing = out;
    incoming = in;
  }
  
  public List<IChangeSetHandle> outgoingEntries() {
    return outgoing;
  }
  
  public List<IChangeSetHandle> incomingEntries() {
    return incoming;
  }
}
