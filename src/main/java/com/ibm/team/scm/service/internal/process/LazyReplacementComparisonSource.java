/*
 * Lazily works out which change sets differ between a component entry's current history graph node
 * and a replacement node, and exposes them as change sets to add and change sets to remove. The
 * comparison source is a baseline or a workspace, not both. Each getter first calls compare, which
 * fills and caches the two lists. The returned iterables fetch the latest state of each change set
 * through the transaction context only while they are being iterated.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.process.ConvertingIterator;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class LazyReplacementComparisonSource {

    private final IBaselineHandle sourceBaseline;
    private final IWorkspaceHandle sourceWorkspace;
    private final IComponentHandle component;
    private final ComponentEntry wce;
    private final String replacementHistoryGraphNodeHash;
    private final ScmTransactionContext rtc;

    private boolean ranCompare = false;
    private ArrayList<IChangeSetHandle> toAdd;
    private ArrayList<IChangeSetHandle> toRemove;

    public LazyReplacementComparisonSource(IBaselineHandle bl, IWorkspaceHandle ws, IComponentHandle component,
            ComponentEntry wce, String replacementHistoryGraphNodeHash, ScmTransactionContext rtc) {
        // Only passing both handles is rejected. Both may be null, and getSource then returns
        // null.
        if (bl != null && ws != null) throw new IllegalArgumentException();

        sourceBaseline = bl;
        sourceWorkspace = ws;
        this.component = component;
        this.wce = wce;
        this.replacementHistoryGraphNodeHash = replacementHistoryGraphNodeHash;
        this.rtc = rtc;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public IBaselineHandle getBaseline() {
        return sourceBaseline;
    }

    public IWorkspaceHandle getWorkspace() {
        return sourceWorkspace;
    }

    /**
     * The baseline takes precedence when it is set; otherwise this returns the workspace handle,
     * which may itself be null.
     */
    public IContextHandle getSource() {
        if (sourceBaseline != null)
            return sourceBaseline;
        return sourceWorkspace;
    }

    /**
     * Runs the history comparison at most once per instance. The flag is set only after the
     * comparison has filled toAdd and toRemove, so if the comparison throws, a later call runs it
     * again.
     */
    private void compare() throws TeamRepositoryException {
        if (ranCompare)
            return;

        toAdd = new ArrayList<IChangeSetHandle>();
        toRemove = new ArrayList<IChangeSetHandle>();

        // The replacement node is passed first and the entry's current node second. Swapping them
        // would swap which change sets count as additions and which as removals.
        ChangeHistoryComparisonResult result = HistoryGraphUtil.compareGraphNodes(
        replacementHistoryGraphNodeHash, wce.getHistoryGraphNode(), rtc);

        // Incoming change sets become removals and outgoing ones become additions; both lists are
        // filled before the flag is set.
        toRemove.addAll(result.getIncomingChangeSets());
        toAdd.addAll(result.getOutgoingChangeSets());
        ranCompare = true;
    }

    public Iterable<IChangeSetHandle> getAdditionalChangeSets() throws TeamRepositoryException {
        compare();

        // Each call to iterator() wraps a fresh iterator over the cached list. So fetchLatest runs
        // once per element on every iteration, not when this method returns, and fetch failures
        // surface during iteration.
        return new Iterable<IChangeSetHandle>() {
            public Iterator<IChangeSetHandle> iterator() {
                ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle> converter = new ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle>() {
                    public IChangeSetHandle convert(IChangeSetHandle toConvert) throws TeamRepositoryException {
                        return rtc.fetchLatest(toConvert);
                    }
                };

                return new ConvertingIterator<IChangeSetHandle, IChangeSetHandle>(toAdd.iterator(), converter);
            }
        };
    }

    public Iterable<IChangeSetHandle> getRemovalChangeSets() throws TeamRepositoryException {
        compare();

        // Mirrors getAdditionalChangeSets but walks the cached removal list, so both getters share
        // a single comparison.
        return new Iterable<IChangeSetHandle>() {
            public Iterator<IChangeSetHandle> iterator() {
                ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle> converter = new ConvertingIterator.Converter<IChangeSetHandle, IChangeSetHandle>() {
                    public IChangeSetHandle convert(IChangeSetHandle toConvert) throws TeamRepositoryException {
                        return rtc.fetchLatest(toConvert);
                    }
                };

                return new ConvertingIterator<IChangeSetHandle, IChangeSetHandle>(toRemove.iterator(), converter);
            }
        };
    }

}
