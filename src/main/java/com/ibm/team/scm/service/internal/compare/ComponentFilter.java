/*
 * Decides whether a component passes a filter by checking its item id against a fixed set: when
 * inclusion is true, only listed ids match; when it is false, every id except the listed ones
 * matches.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;

import java.util.Arrays;
import java.util.Set;

public class ComponentFilter {

   private final Set<UUID> componentIds;
   private final boolean inclusion;
   
   /**
    * With no ids and inclusion false, this filter matches every component.
    */
   public static ComponentFilter getEmptyFilter() {
      return new ComponentFilter(new IComponentHandle[0], false);
   }
   
   public ComponentFilter(IComponentHandle[] componentFilter, boolean inclusion) {      
      this(ConfigUtil.getItemIds(Arrays.asList(componentFilter)), inclusion);
   }
   
   public ComponentFilter(Set<UUID> ids, boolean inclusion) {
      this.componentIds = ids;
      this.inclusion = inclusion;
   }
   
   public boolean matches(IComponentHandle handle) {
      if (inclusion) {
         return componentIds.contains(handle.getItemId());
      } else {
         return !componentIds.contains(handle.getItemId());
      }
   }
   
   public Set<UUID> getComponentIds() {
      return componentIds;
   }

   public boolean isInclusion() {
      return inclusion;
   }
   
}
