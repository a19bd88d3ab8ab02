/*
 * Checks the items changed by change-history modification deltas against versionables listed per
 * component in the advisor configuration, and adds one problem for each component that breaks the
 * rule. The configuration is deserialized into a matcher keyed by component id. With allowMatching
 * set, any changed item missing from the list is bad; otherwise any changed item in the list is
 * bad. For each offending component, up to maxBadVersionables handles are fetched and rendered as
 * an XML description with links, and that description is marshalled and attached as the problem's
 * data.
 */
package com.ibm.team.scm.service.internal.process.advisors;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.ProcessConfigDeserializer;
import com.ibm.team.scm.common.internal.process.ProcessConfigurationElementFauxXmlNode;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.process.IChangeHistoryModificationDelta;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.process.ProtectVersionableConfig;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProtectVersionableAdvisor extends AbstractScmService implements IOperationAdvisor {

    /**
     * Maps component id to the versionable ids configured for it; entries whose compId is null are
     * stored under a null key and act as a fallback for components with no entry of their own.
     */
    private static class ProtectVersionableMatcher {
        private final Map<UUID, Set<UUID>> cachedLookup;
        private final ProtectVersionableConfig config;

        public ProtectVersionableMatcher(ProtectVersionableConfig config) {
            this.config = config;
            this.cachedLookup = new HashMap<UUID, Set<UUID>>();
            // With no items the lookup stays empty, so matches always returns false; in allow mode
            // this marks every change bad, and run also reports the misconfiguration.
            if (config.items == null) return;
            for (ProtectVersionableConfig.VersionableLocation loc : config.items) {
                // A location without a versionable id adds no key, so naming a component alone
                // neither selects it in findMatchingComponents nor protects anything.
                if ((loc == null) || (loc.versionableId == null)) continue;
                // Example: items (C1,V1), (C1,V2), (null,V3) build {C1:{V1,V2}, null:{V3}}.
                Set<UUID> versionables = this.cachedLookup.get(loc.compId);
                if (versionables == null) {
                    versionables = new HashSet<UUID>();
                    this.cachedLookup.put(loc.compId, versionables);
                }
                versionables.add(loc.versionableId);
            }
        }

        /**
         * Returns the input list itself when a null key exists; otherwise it collects components
         * that have a key, keyed by item id so duplicate handles collapse to one, in HashMap order
         * rather than input order.
         */
        public Collection<IComponentHandle> findMatchingComponents(List<IComponentHandle> comps) {
            // a null component id in the configuration matches every component
            if (this.cachedLookup.containsKey(null)) return comps;
            HashMap<UUID, IComponentHandle> toReturn = new HashMap<UUID, IComponentHandle>();
            for (IComponentHandle comp : comps) {
                if (this.cachedLookup.containsKey(comp.getItemId())) {
                    toReturn.put(comp.getItemId(), comp);
                }
            }
            return toReturn.values();
        }

        /**
         * The null-key set is used only when the component has no set of its own; with the lookup
         * above, (C1,V3) is false but (C2,V3) is true.
         */
        public boolean matches(IComponentHandle comp, IVersionableHandle handle) {
            Set<UUID> versionables = this.cachedLookup.get(comp.getItemId());
            if (versionables == null) {
                versionables = this.cachedLookup.get(null);
                if (versionables == null) {
                    return false;
                }
            }
            return versionables.contains(handle.getItemId());
        }

    }

    public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {

        // the operation data provides access to the set of deltas for the operation
        Object operationData = operation.getOperationData();
        // Any operation data that is not an IScmDeltaSource is rejected with an exception rather
        // than ignored.
        if (!(operationData instanceof IScmDeltaSource)) {
            throw new IllegalArgumentException("Wrong type of argument: " + operationData); //$NON-NLS-1$
        }

        IScmDeltaSource src = (IScmDeltaSource) operationData;
        ProtectVersionableMatcher matcher = configure(advisorConfiguration);

        // Checking continues after this problem is added, so every change may also be reported as
        // bad.
        if (matcher.config.allowMatching && matcher.cachedLookup.isEmpty()) {
            collector.addInfo(collector.createProblemInfo(Messages.getString("ProtectVersionableAdvisor.MISCONFIGURED_SUMMARY"), //$NON-NLS-1$
                    Messages.getString("ProtectVersionableAdvisor.MISCONFIGURED_MESSAGE"), //$NON-NLS-1$
                    "com.ibm.team.scm.service.ProtectVersionableAdvisor")); //$NON-NLS-1$
        }
        // find the list of interesting deltas of the operation
        for (IChangeHistoryModificationDelta delta : src.getDeltas(IChangeHistoryModificationDelta.class)) {
            // look at the update report of the delta
            IUpdateReport updateReport = delta.getUpdateReport();
            List<? extends IComponentHandle> comps = updateReport.getAffectedComponents();
            // In allow mode every affected component can hold unlisted items, so all of them are
            // scanned; in prevent mode only components with a configured entry can match. The
            // casts are unchecked.
            Collection<IComponentHandle> matchingComponents = matcher.config.allowMatching ? (List<IComponentHandle>) comps
                    : matcher.findMatchingComponents((List<IComponentHandle>) comps);
            for (IComponentHandle comp : matchingComponents) {
                // The list is capped by maxBadVersionables, but itemsWithProblems counts every bad
                // item; e.g. a cap of 3 with 5 bad items keeps 3 handles and a count of 5.
                ArrayList<IVersionableHandle> badVersionables = new ArrayList<IVersionableHandle>();
                long itemsWithProblems = 0;
                for (IItemUpdateReport itemChange : updateReport.getUpdatesForComponent(comp)) {

                    /*
                     * Prefer the prior state (if it exists) so that items can be recognized through
                     * name changes rather than just by their recent locations
                     */
                    IVersionableHandle handle = itemChange.getPreviousState();
                    // Items created by this change have no previous state, so the new state is the
                    // only handle available.
                    if (handle == null) {
                        handle = itemChange.getNewCurrentState();
                    }

                    boolean wasBad = false;
                    // Matching uses the component reported by the item change, not the loop's
                    // comp.
                    boolean matches = matcher.matches(itemChange.getComponent(), handle);
                    if (matcher.config.allowMatching) {
                        if (!matches) {
                            wasBad = true;
                        }
                    } else {
                        if (matches) {
                            wasBad = true;
                        }
                    }

                    if (wasBad) {
                        // A cap of zero or less keeps no handles while the count still grows, so
                        // the description then lists only the overflow line.
                        if (badVersionables.size() < matcher.config.maxBadVersionables) {
                            badVersionables.add(handle);
                        }
                        itemsWithProblems++;
                    }
                }
                if (itemsWithProblems > 0) {
                    //we have bad apples on our hands, the rest of this work isn't as particularly interesting
                    IContextHandle resolveIn = delta.getHistorySource();
                    if (resolveIn == null) {
                        resolveIn = delta.getTargetWorkspace();
                    }
                    reportFailure(matcher, collector, resolveIn, comp, badVersionables, itemsWithProblems);
                }
            }

        }
    }

    /**
     * Builds one problem with fixed text; the AML from toAml is a serialized document that is
     * wrapped again by the marshaller and serialized a second time as the problem data.
     */
    private void reportFailure(ProtectVersionableMatcher matcher, IAdvisorInfoCollector collector, IContextHandle resolveIn,
            IComponentHandle comp, ArrayList<IVersionableHandle> badVersionables, long itemsWithProblems) throws TeamRepositoryException {
        IAdvisorInfo problem = collector
                .createProblemInfo(
                        Messages.getString("ProtectVersionableAdvisor.PROBLEM_SUMMARY"), //$NON-NLS-1$
                        Messages.getString("ProtectVersionableAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION"), //$NON-NLS-1$
                        "com.ibm.team.scm.service.ProtectVersionableAdvisor"); //$NON-NLS-1$

        // The repository root id is passed into every versionable link in the description.
        UUID repoRoot = getRepositoryItemServiceForScm().getRepositoryRoot().getItemId();
        String aml = toAml(matcher, repoRoot, resolveIn, comp, badVersionables, itemsWithProblems);

        Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        try {
            AdvisorDataMarshaller.marshallInto(new AdvisorDataMarshaller.AdvisorData(aml, null), doc, null, null);
        } catch (AdvisorDataMarshaller.MarshallerException e) {
            throw new TeamRepositoryException(e);
        }
        problem.setData(UnifiedProcessDescriptionUtil.serializeDoc(doc));
        collector.addInfo(problem);
    }

    /**
     * Produces a description with a preamble paragraph, a bullet list of item links, an optional
     * overflow line, a mode-specific explanation paragraph, and an empty root element under the
     * document element.
     */
    private String toAml(ProtectVersionableMatcher matcher, UUID repoRoot, IContextHandle resolveIn, IComponentHandle comp,
            ArrayList<IVersionableHandle> badVersionables, long itemsWithProblems) throws TeamRepositoryException {
        Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
        Element para = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
        para.setTextContent(Messages.getString("ProtectVersionableAdvisor_AML_PREAMBLE")); //$NON-NLS-1$

        Element list = AdvisorDetailConstants.makeList(doc, AdvisorDetailConstants.ListType.BULLETS);
        desc.appendChild(list);

        IScmItemService scmItemService = this.getService(IScmItemService.class);
        // All kept handles are fetched in one call with complete states so each link can show the
        // item's name.
        IVersionable[] versionables = scmItemService.fetchStates(badVersionables.toArray(new IVersionableHandle[badVersionables.size()]), IScmItemService.COMPLETE);
        for (IVersionable v : versionables) {
            Element li = doc.createElement("item"); //$NON-NLS-1$
            li.appendChild(AdvisorDetailConstants.makeVersionableLink(doc, repoRoot, resolveIn, comp, v.getName(), v, null));
            list.appendChild(li);
        }

        // The overflow is the bad count minus the items listed; with 5 bad items and 3 fetched,
        // the line reports 2 more.
        if (itemsWithProblems > versionables.length) {
            Element li = doc.createElement("item"); //$NON-NLS-1$
            li.setTextContent(NLS.bind(Messages.getString("ProtectVersionableAdvisor_TOO_MANY_CHANGES_TO_SHOW"), Long.valueOf(itemsWithProblems - versionables.length))); //$NON-NLS-1$
            list.appendChild(li);
        }

        Element explanation = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
        if (matcher.config.allowMatching) {
            explanation.setTextContent(Messages.getString("ProtectVersionableAdvisor_ALLOW_MODE_MESSAGE")); //$NON-NLS-1$
        } else {
            explanation.setTextContent(Messages.getString("ProtectVersionableAdvisor_PREVENT_MODE_MESSAGE")); //$NON-NLS-1$
        }

        Element future = doc.createElement("root"); //$NON-NLS-1$
        doc.getDocumentElement().appendChild(future);

        return UnifiedProcessDescriptionUtil.serializeDoc(doc);
    }

    /**
     * A new matcher is built on every run, and a deserialization failure is rethrown as
     * TeamRepositoryException.
     */
    private ProtectVersionableMatcher configure(IProcessConfigurationElement processConfig) throws TeamRepositoryException {
        ProcessConfigDeserializer deserializer = new ProcessConfigDeserializer();
        ProtectVersionableConfig config;
        try {
            config = (ProtectVersionableConfig) deserializer.deserialize(new ProcessConfigurationElementFauxXmlNode(processConfig), ProtectVersionableConfig.class);
        } catch (ProcessConfigDeserializer.DeserializationException e) {
            throw new TeamRepositoryException(e);
        }

        return new ProtectVersionableMatcher(config);
    }

}
