// Stand-in for the source-control API library: the plain implementation of CommitParameter; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CommitParameterImpl implements CommitParameter {
    private IChangeSetHandle changeSet;
    private final List<IVersionable> itemsToSave = new ArrayList<>();
    private final List<IVersionableHandle> itemsToDelete = new ArrayList<>();
    private final List<IFolderHandle> foldersToDeleteSubtree = new ArrayList<>();
    private final List<IVersionableHandle> itemsToRevert = new ArrayList<>();
    private final List<IVersionableHandle> itemsToUndo = new ArrayList<>();
    private final List<IVersionableHandle> itemsToMarkAsMerged = new ArrayList<>();
    private final List<PredecessorInfo> predecessorInfos = new ArrayList<>();

    @Override
    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    @Override
    public void setChangeSet(IChangeSetHandle value) {
        this.changeSet = value;
    }

    @Override
    public List<IVersionable> getItemsToSave() {
        return itemsToSave;
    }

    @Override
    public List<IVersionableHandle> getItemsToDelete() {
        return itemsToDelete;
    }

    @Override
    public List<IFolderHandle> getFoldersToDeleteSubtree() {
        return foldersToDeleteSubtree;
    }

    @Override
    public List<IVersionableHandle> getItemsToRevert() {
        return itemsToRevert;
    }

    @Override
    public List<IVersionableHandle> getItemsToUndo() {
        return itemsToUndo;
    }

    @Override
    public List<IVersionableHandle> getItemsToMarkAsMerged() {
        return itemsToMarkAsMerged;
    }

    @Override
    public List<PredecessorInfo> getPredecessorInfos() {
        return predecessorInfos;
    }

    @Override
    public void addItemToSave(IVersionable item) {
        itemsToSave.add(item);
    }

    @Override
    public void addItemsToSave(Collection<? extends IVersionable> items) {
        itemsToSave.addAll(items);
    }

    @Override
    public void addItemToDelete(IVersionableHandle item) {
        itemsToDelete.add(item);
    }

    @Override
    public void addFolderToDeleteSubtree(IFolderHandle folder) {
        foldersToDeleteSubtree.add(folder);
    }

    @Override
    public void addFoldersToDeleteSubtree(Collection<? extends IFolderHandle> folders) {
        foldersToDeleteSubtree.addAll(folders);
    }

    @Override
    public void addItemToRevert(IVersionableHandle item) {
        itemsToRevert.add(item);
    }

    @Override
    public void addItemsToRevert(Collection<? extends IVersionableHandle> items) {
        itemsToRevert.addAll(items);
    }

    @Override
    public void addItemToUndo(IVersionableHandle item) {
        itemsToUndo.add(item);
    }

    @Override
    public void addItemToMarkAsMerged(IVersionableHandle item) {
        itemsToMarkAsMerged.add(item);
    }

    @Override
    public void addPredecessorInformation(PredecessorInfo info) {
        predecessorInfos.add(info);
    }

    @Override
    public void setTargetChangeSet(IChangeSetHandle changeSet) {
        this.changeSet = changeSet;
    }
}
