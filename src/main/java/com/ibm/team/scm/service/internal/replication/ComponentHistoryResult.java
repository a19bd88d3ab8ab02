/*
 * Holds the reply to a component history request: the compared history list, the incoming
 * baselines and a flag saying whether the local basis was replaced. It also carries optional
 * change set details with their versionable property cache, the change set copies, and the common
 * graph node. The history list is untyped and holds either graph nodes or eras, and two getters
 * inspect its first element to tell which.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.service.internal.compare.Era;
import com.ibm.team.scm.service.internal.compare.RemoteChangeSet;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.NameParentInfoCache;

import java.util.List;

public class ComponentHistoryResult extends AbstractReplicationResult implements IRemoteReplicationResponse {

    private List<BaselineHandle> baselines;
    /**
     * Holds either HistoryGraphNode or Era objects; only the getters below interpret it.
     */
    private List<?> eras;
    private final boolean isReplaced;
    private final List<RemoteChangeSet> changeSets;
    private final NameParentInfoCache versionablePropertiesCache;
  private final ChangeSetsWithCopies changeSetCopies;
  private final HistoryGraphNode commonGraphNode;

    public ComponentHistoryResult(List<?> eras,
            List<BaselineHandle> baselines, boolean isReplaced,
            List<RemoteChangeSet> remoteChangeSets,
            NameParentInfoCache cache, 
            ChangeSetsWithCopies changeSetCopies,
            HistoryGraphNode node) {
        super();
        this.eras = eras;
        this.baselines = baselines;
        this.isReplaced = isReplaced;
        this.changeSets = remoteChangeSets;
        this.versionablePropertiesCache = cache;
        this.commonGraphNode = node;
        this.changeSetCopies = changeSetCopies;
    }

    @Override
    public int getType() {
        return ReplicationMarshaller.COMPONENT_HISTORY_RESULT;
    }

    public List<BaselineHandle> getBaselines() {
        return baselines;
    }
    
    /**
     * Only the first element is tested. An empty list is returned as is, since it cannot be told
     * apart from the other kind. A non-empty list of eras gives null here and the list itself from
     * getEras.
     */
    @SuppressWarnings("unchecked")
    public List<HistoryGraphNode> getHistoryGraphNodes() {
        if (eras.size() == 0) return (List<HistoryGraphNode>)eras;
        Object testObject = eras.get(0);
        if (testObject instanceof HistoryGraphNode) {
            return (List<HistoryGraphNode>) eras;
        }
        return null; // Compatibility mode version of the object
    }
    
    @SuppressWarnings("unchecked")
    public List<Era> getEras() {
        if (eras.size() == 0) return (List<Era>)eras;
        Object testObject = eras.get(0);
        if (testObject instanceof Era) {
            return (List<Era>) eras;
        }
        return null; // Compatibility mode version of the object
    }
    
    public boolean isReplaced() {
        return isReplaced;
    }

    /**
     * Change set details are present exactly when the list was supplied; the request leaves it
     * null unless INCLUDE_CHANGE_SET_INFO was set.
     */
    public boolean hasChangeSetInfo() {
        if (changeSets != null) {
            return true;
        }
        return false;
    }

    public List<RemoteChangeSet> getChangeSets() {
        return changeSets;
    }

    public NameParentInfoCache getVersionablePropertiesCache() {
        return versionablePropertiesCache;
    }

  public ChangeSetsWithCopies getChangeSetCopies() {
    return changeSetCopies;
  }
  
  public HistoryGraphNode getCommonGraphNode() {
      return commonGraphNode;
  }

}
