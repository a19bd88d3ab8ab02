/*
 * Pairs a baseline handle built from a UUID with a graph node hash, a position index and an
 * optional rank, and gives value semantics based on the baseline's item id and the node hash
 * alone.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.internal.BaselineHandle;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BaselineWrapper {

  private BaselineHandle handle;
  private String nodeHash;
  private long index;
  /**
   * A rank of -1 means no rank was given; only the four-argument constructor sets another value.
   */
  private long rank = -1L;

  public BaselineWrapper(UUID baselineUUID, String graphNodeHash, long index) {
    handle = (BaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineUUID, null);
    nodeHash = graphNodeHash;
    this.index = index;
  }

  public BaselineWrapper(UUID baselineUUID, String graphNodeHash, long index, long rank) {
    this(baselineUUID, graphNodeHash, index);
    this.rank = rank;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    BaselineWrapper other = (BaselineWrapper) obj;
    // Index and rank are left out of equality, so two wrappers at different positions for the same
    // baseline and node are equal.
    if (handle == null) {
      if (other.handle != null)
        return false;
    } else if (!handle.sameItemId(other.handle))
      return false;
    if (nodeHash == null) {
      if (other.nodeHash != null)
        return false;
    } else if (!nodeHash.equals(other.nodeHash))
      return false;
    return true;
  }

  public BaselineHandle getHandle() {
    return handle;
  }

  public long getIndex() {
    return index;
  }

  public long getRank() {
    return rank;
  }

  public String getNodeHash() {
    return nodeHash;
  }

  @Override
  public int hashCode() {

    final int prime = 31;
    int result = 1;
    // Hashes the item id and node hash, the same fields equals compares, keeping equal wrappers in
    // one hash bucket.
    result = prime * result + ((handle == null) ? 0 : handle.getItemId().hashCode());
    result = prime * result + ((nodeHash == null) ? 0 : nodeHash.hashCode());

    return result;
  }

  @Override
  public String toString() {

    StringWriter stringWriter = new StringWriter();
    PrintWriter writer = new PrintWriter(stringWriter);
    writer.println("BaselineWrapper:");
    writer.println("\tbaseline handle id: " + handle.getItemId().getUuidValue());
    writer.println("\tnode hash         : " + nodeHash);
    writer.println("\tindex             : " + index);
    // The rank line is printed only when a rank was set.
    if (rank != -1) {
      writer.println("\trank             : " + rank);
    }
    // Closing flushes the PrintWriter before the buffer is read.
    writer.close();

    return String.valueOf(stringWriter.getBuffer());

  }

}
