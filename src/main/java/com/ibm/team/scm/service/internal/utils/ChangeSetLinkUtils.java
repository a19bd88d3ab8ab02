package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.dto.ChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.common.providers.ProviderFactory;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities for Changeset Links.
 *
 */
public class ChangeSetLinkUtils {
    /**
     * Fetches all links associated with the given change set and summaries for them.
     * 
     * @param rtc The transaction context
     * @param changeSets The change sets
     * @return The link summaries and the links associated to them
     * @throws TeamRepositoryException
     */
    public static IChangeSetLinkSummary[] getLinkSummaries(ScmTransactionContext rtc, IChangeSetHandle[] changeSets)
        throws TeamRepositoryException
    {
        // Results are index-aligned with changeSets, and every input gets a summary even when it
        // has no links.
        ILinkService linkService = rtc.getServiceCalled().getService(ILinkService.class);
        
        final ProviderFactory factory = new ServerProviderFactory(rtc.getServiceCalled(), rtc.repositoryItemService());
        
        final int count = changeSets.length;

        // First create references to each item
        IReference[] changesetReferences = new IReference[count];
        for (int i = 0; i < count; i++)
        {
            changesetReferences[i] = IReferenceFactory.INSTANCE.createReferenceToItem(changeSets[i]);
        }

        // Then query the link service to find all links associated to the change sets
        final List<ILink> fetchedLinks = new ArrayList<ILink>(count);
        // The link service is skipped entirely for empty input, which then yields an empty array.
        if (count > 0)
        {
            fetchedLinks.addAll(Arrays.asList(
                linkService.findAuditableLinks(null, false, changesetReferences, null, false, null, null, false)));
        }

        // Keyed by item id. If the same change set appears twice, the later summary replaces the
        // earlier one in the map, so the earlier one receives no links.
        final Map<UUID, ChangeSetLinkSummary> groupedLinks = new HashMap<UUID, ChangeSetLinkSummary>(count);
        final IChangeSetLinkSummary[] result = new IChangeSetLinkSummary[count];

        // initialize summaries for the change sets, regardless if they have links
        for (int i = 0; i < count; i++)
        {
            IChangeSetHandle changeSetHandle = changeSets[i];
            final ChangeSetLinkSummary linkSummary = ScmDtoFactory.eINSTANCE.createChangeSetLinkSummary();
            linkSummary.setChangeSet(changeSetHandle);
            groupedLinks.put(changeSetHandle.getItemId(), linkSummary);
            result[i] = linkSummary;
        }

        // iterate over the results
        for (ILink link : fetchedLinks)
        {
            // this the change set in the ILink
            IItemReference sourceRef = (IItemReference) link.getSourceRef();
            // Assumes every returned link's source is a change-set item reference that was in the
            // query; otherwise the cast or the null summary below throws.
            IChangeSetHandle csHandle = (IChangeSetHandle) sourceRef.getReferencedItem();

            // the summary DTO for this change set
            ChangeSetLinkSummary links = groupedLinks.get(csHandle.getItemId());

            // the XML summary of this link
            String summary = ChangeSetLinks.summarizeLink(factory, link, null);
            if (summary != null && summary.length() > 0)
            {
                // Each link's summary overwrites the previous one, so a change set with several
                // links keeps the last non-empty summary.
                links.setSummary(XMLString.createFromXMLText(summary).getPlainText());
            }

            // and finally add the link to the corresponding DTO
            links.getLinks().add(link);
        }

        return result;
    }

    /**
     * Creates links for the given change set. This method will check for duplicate links and not persist duplicate links.
     * The ILink array returned contains only the NON-duplicate links that were created.
     * 
     * @param rtc The transaction context
     * @param linkTypeId The link type
     * @param workspace The workspace associated to the change set
     * @param changeSet The change set
     * @param resourceUris The URIs of the link targets
     * @param comments The comments of the link targets, may be null
     * @param extraInfos The extra infos of the link targets, may be null
     * @param contentTypes The content types of the link targets, may be null
     * @return The links created.
     * @throws TeamRepositoryException
     */
    public static ILink[] createLinks(
        ScmTransactionContext rtc,
        String linkTypeId, 
        IWorkspaceHandle workspace, 
        IChangeSetHandle changeSet, 
        String[] resourceUris, 
        String[] comments, 
        String[] extraInfos,
        String[] contentTypes)
      throws TeamRepositoryException
    {
        final ProviderFactory factory = new ServerProviderFactory(rtc.getServiceCalled(), rtc.repositoryItemService());
        return createLinks(factory, linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes);
    }
    /**
     * Creates links for the given change set. This method will check for duplicate links and not persist duplicate links.
     * The ILink array returned contains only the NON-duplicate links that were created.
     * 
     * @param factory The data provider factory
     * @param linkTypeId The link type
     * @param workspace The workspace associated to the change set
     * @param changeSet The change set
     * @param resourceUris The URIs of the link targets
     * @param comments The comments of the link targets, may be null
     * @param extraInfos The extra infos of the link targets, may be null
     * @param contentTypes The content types of the link targets, may be null
     * @return The links created.
     * @throws TeamRepositoryException
     */
    public static ILink[] createLinks(
        ProviderFactory factory,
        String linkTypeId,
        IWorkspaceHandle workspace,
        IChangeSetHandle changeSet,
        String[] resourceUris,
        String[] comments,
        String[] extraInfos,
        String[] contentTypes) 
      throws TeamRepositoryException
    {
        IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
        // existing links of this type, used to detect duplicates
        final List<ILink> links = ChangeSetLinks.findLinks(factory, changeSet, new String[] { linkTypeId }, null);
        final List<ILink> result = new ArrayList<ILink>();
        // The optional arrays, when given, must be at least as long as resourceUris, because they
        // are indexed in parallel.
        for (int i=0;i<resourceUris.length;i++) {
            final URI resourceUri; 
            try {
                // A malformed URI aborts the call, but links already saved earlier in the loop
                // remain saved.
                resourceUri = new URI(resourceUris[i]);
            } catch (URISyntaxException e) {
                throw new TeamRepositoryException(e);
            }
            boolean isDuplicate = false;
            // Duplicates are checked only against links that existed before the call, so a URI
            // repeated within resourceUris creates two links.
            for (ILink link : links) {
                IReference targetRef = link.getTargetRef();
                if (!targetRef.isURIReference()) {
                    // dupes must have same type and same URI
                    continue;
                }
                IURIReference uriReference = (IURIReference) targetRef;
                if (uriReference.getURI().equals(resourceUri)) {
                    isDuplicate = true;
                    break;
                }
            }
            if (isDuplicate) {
                continue;
            }

            // The comment is truncated to the stored limit for the Reference comment attribute.
            final String comment = comments == null ? null : ValidationUtils.truncate(
                ItemUtil.helperTypeFor(LinksPackage.eINSTANCE.getReference()), 
                LinksPackage.eINSTANCE.getReference_Comment().getName(), 
                comments[i]);
            final String extraInfo = extraInfos == null ? null : extraInfos[i];
            final String contentType = contentTypes == null ? null : contentTypes[i];
            final IReference target = referenceFactory.createReferenceFromURI(resourceUri, comment, extraInfo, contentType);
            final IReference source = ChangeSetLocationFactory.createChangeSetItemReference(factory.getItemProvider(), changeSet, workspace, null);
            final ILink l = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);
            factory.getLinkProvider().saveLink(l, null);
            result.add(l);
        }
        return result.toArray(new ILink[0]);
    }

    /**
     * Deletes the given links.
     * 
     * @param rtc The transaction context
     * @param links The links to delete
     * @throws TeamRepositoryException
     */
    public static void deleteLinks(ScmTransactionContext rtc, ILink[] links) throws TeamRepositoryException {
        // The library interface is used because it offers the bulk delete.
        ILinkServiceLibrary linkService = (ILinkServiceLibrary) rtc.getServiceCalled().getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
        linkService.deleteLinks(Arrays.asList(links));
    }
}
