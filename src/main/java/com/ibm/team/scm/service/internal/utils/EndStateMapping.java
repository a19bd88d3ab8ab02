/*
 * Maps each item UUID to a set of UUIDs with plain HashMap behaviour, and separately records which
 * item ids were marked as merged.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EndStateMapping extends HashMap<UUID, Set<UUID>>
{

   private static final long serialVersionUID = 2118207440894138523L;

   public EndStateMapping()
   {
      super();
   }

   public EndStateMapping(int initialCapacity, float loadFactor)
   {
      super(initialCapacity, loadFactor);
   }

   public EndStateMapping(int initialCapacity)
   {
      super(initialCapacity);
   }

   public EndStateMapping(Map<? extends UUID, ? extends Set<UUID>> m)
   {
      super(m);
   }

   /**
    * Merge flags sit outside the inherited entries, so the copy constructor, equals and hashCode
    * ignore them.
    */
   private Map<UUID, Boolean> isMerge = new HashMap<UUID, Boolean>();

   public void setMerged(UUID itemId)
   {
      isMerge.put(itemId, true);
   }

   /**
    * Ids never passed to setMerged report false.
    */
   public boolean isMerge(UUID itemId)
   {
      Boolean merged = isMerge.get(itemId);
      return merged == null ? false : merged;
   }

}
