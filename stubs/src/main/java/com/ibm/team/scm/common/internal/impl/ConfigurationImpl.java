// Stand-in for the source-control API library: the implementation of a configuration (the selected states of a component).
package com.ibm.team.scm.common.internal.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;

public class ConfigurationImpl extends SimpleItemImpl implements Configuration {

    public ConfigurationImpl() {
        this(ScmPackage.eINSTANCE.getConfiguration());
    }

    protected ConfigurationImpl(EClass eClass) {
        super(eClass);
    }

    @SuppressWarnings("unchecked")
    public List<StateSelection> getSelections() {
        return (List<StateSelection>) eGet(ScmPackage.eINSTANCE.getConfiguration_Selections());
    }

    public long getNumSelections() {
        return (Long) eGet(ScmPackage.eINSTANCE.getConfiguration_NumSelections());
    }

    public void setNumSelections(long value) {
        eSet(ScmPackage.eINSTANCE.getConfiguration_NumSelections(), value);
    }

    public long getNumSelectionsInBase() {
        return (Long) eGet(ScmPackage.eINSTANCE.getConfiguration_NumSelectionsInBase());
    }

    public void setNumSelectionsInBase(long value) {
        eSet(ScmPackage.eINSTANCE.getConfiguration_NumSelectionsInBase(), value);
    }

    public ConfigurationHandle getBaseConfiguration() {
        return (ConfigurationHandle) eGet(ScmPackage.eINSTANCE.getConfiguration_BaseConfiguration());
    }

    public void setBaseConfiguration(ConfigurationHandle value) {
        eSet(ScmPackage.eINSTANCE.getConfiguration_BaseConfiguration(), value);
    }

    public ConfigurationHandle getOverridesConfiguration() {
        return (ConfigurationHandle) eGet(ScmPackage.eINSTANCE.getConfiguration_OverridesConfiguration());
    }

    public void setOverridesConfiguration(ConfigurationHandle value) {
        eSet(ScmPackage.eINSTANCE.getConfiguration_OverridesConfiguration(), value);
    }

    public ChangeHistoryHandle getChangeHistory() {
        return (ChangeHistoryHandle) eGet(ScmPackage.eINSTANCE.getConfiguration_ChangeHistory());
    }

    public void setChangeHistory(ChangeHistoryHandle value) {
        eSet(ScmPackage.eINSTANCE.getConfiguration_ChangeHistory(), value);
    }

    public String getHistoryGraphNode() {
        return (String) eGet(ScmPackage.eINSTANCE.getConfiguration_HistoryGraphNode());
    }

    public void setHistoryGraphNode(String value) {
        eSet(ScmPackage.eINSTANCE.getConfiguration_HistoryGraphNode(), value);
    }
}
