/*
 * Records history graph nodes keyed by their hash and marks each hash as remote or local. It also
 * collects incoming and outgoing change set ids, so each node can be asked whether its change set
 * belongs only to its own side. A node must be added through addElement before getPredecessor or
 * containsUniqueChanges is called with its hash.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class EraTracker {
    /**
     * These values differ from the LOCAL and REMOTE constants in IWorkspaceData (0 and 1), so the
     * two sets cannot be used in place of each other.
     */
    public static final int REMOTE = 1;
    public static final int LOCAL = 2;
    private Map<String, HistoryGraphNode> nodes = new HashMap<String, HistoryGraphNode>();
    private String commonGraphNode;
    private Set<String> remote = new HashSet<String>();
    private Set<String> local = new HashSet<String>();
    private Set<UUID> remoteCSIds = new HashSet<UUID>();
    private Set<UUID> localCSIds = new HashSet<UUID>();
    private final Log logger;

    public EraTracker(Log l) {
        this.logger = l;
    }

    /**
     * Throws IllegalArgumentException for a hash that was never added.
     */
    public String getPredecessor(String gnId) {
        checkContains(gnId);
        HistoryGraphNode gn = nodes.get(gnId);
        return gn.getAncestorHash();
    }

    private void checkContains(String gnId) {
        if (!nodes.containsKey(gnId)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Adding a node whose hash is already present replaces the stored node. A hash added under
     * both types ends up in both sets, and containsUniqueChanges then treats it as remote, because
     * the remote set is checked first.
     */
    public void addElement(HistoryGraphNode gn, int type) {
        if (gn == null) {
            throw new IllegalArgumentException();
        }
        if ((type != REMOTE) && (type != LOCAL)) {
            IllegalStateException ise = new IllegalStateException();
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        nodes.put(gn.getHashIdentifier(), gn);
        if (type == REMOTE) {
            remote.add(gn.getHashIdentifier());
        } else if (type == LOCAL) {
            local.add(gn.getHashIdentifier());
        }
    }
   
    /**
     * Adds to the existing ids rather than replacing them, so repeated calls accumulate a union.
     */
    public void setIncomingChangeSets(Set<UUID> ids) {
        remoteCSIds.addAll(ids);
    }

    public void setOutgoingChangeSets(Set<UUID> ids) {
        localCSIds.addAll(ids);
    }

    /**
     * Example: a remote node whose change set id is in the incoming ids but not in the outgoing
     * ids gives true. If the id is in both sets, the result is false. A hash in neither side's set
     * is logged and raises IllegalStateException.
     */
    public boolean containsUniqueChanges(String gnId) {
        Set<UUID> oppositeCsIds;
        Set<UUID> yourCsIds;
        if (remote.contains(gnId)) {
            oppositeCsIds = localCSIds;
            yourCsIds = remoteCSIds;
        } else if (local.contains(gnId)) {
            oppositeCsIds = remoteCSIds;
            yourCsIds = localCSIds;
        } else {
            IllegalStateException ise = new IllegalStateException();
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        HistoryGraphNode gn = nodes.get(gnId);
        if (yourCsIds.contains(gn.getChangeSetId()) && !oppositeCsIds.contains(gn.getChangeSetId())) {
            return true;
        }
        return false;
    }

    public boolean containsNode(String hash) {
        return nodes.containsKey(hash);
    }

    public String getCommonGraphNode() {
        return commonGraphNode;
    }

    /**
     * A null argument is ignored, so once a common node is set it cannot be cleared through this
     * method.
     */
    public void setCommonGraphNode(String commonGraphNode) {
        if (commonGraphNode != null) {
            this.commonGraphNode = commonGraphNode;
        }
    }
}
