// Stand-in for the host platform: the model package of the base item classes (handles, items,
// auditables, simple and unmanaged items, contributors and their records and details, change
// events, helpers, content descriptors, virtual resources) and their data types.
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.*;

public class RepositoryPackage extends ModelPackage {

    public static final String eNS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

    public static final RepositoryPackage eINSTANCE = new RepositoryPackage();

    private final EDataType uuid;
    private final EDataType timestamp;
    private final EDataType lineDelimiter;
    private final EDataType hashCode;
    private final EClass itemHandle;
    private final EClass item;
    private final EClass managedItemHandle;
    private final EClass managedItem;
    private final EClass auditableHandle;
    private final EClass auditable;
    private final EClass simpleItemHandle;
    private final EClass simpleItem;
    private final EClass unmanagedItemHandle;
    private final EClass unmanagedItem;
    private final EClass helper;
    private final EClass mediumStringExtensionEntry;
    private final EClass intExtensionEntry;
    private final EClass booleanExtensionEntry;
    private final EClass timestampExtensionEntry;
    private final EClass contributorHandle;
    private final EClass contributor;
    private final EClass contributorDetailsHandle;
    private final EClass contributorDetails;
    private final EClass contributorRecordHandle;
    private final EClass contributorRecord;
    private final EClass contributorUserId;
    private final EClass contributorIdentity;
    private final EClass changeEventHandle;
    private final EClass changeEvent;
    private final EClass content;
    private final EClass virtual;
    private final EAttribute itemHandle_ItemId;
    private final EAttribute itemHandle_StateId;
    private final EAttribute itemHandle_Immutable;
    private final EAttribute item_ContextId;
    private final EAttribute item_Modified;
    private final EReference item_ModifiedBy;
    private final EAttribute item_WorkingCopy;
    private final EReference item_MediumStringExtensions;
    private final EReference item_IntExtensions;
    private final EReference item_BooleanExtensions;
    private final EReference item_TimestampExtensions;
    private final EAttribute auditable_Predecessor;
    private final EAttribute auditable_MergePredecessor;
    private final EAttribute auditable_WorkingCopyPredecessor;
    private final EAttribute auditable_WorkingCopyMergePredecessor;
    private final EAttribute helper_InternalId;
    private final EAttribute contributor_Name;
    private final EAttribute contributor_UserId;
    private final EAttribute contributor_EmailAddress;
    private final EAttribute contributor_Archived;
    private final EReference contributor_Details;
    private final EAttribute contributorRecord_Name;
    private final EAttribute contributorRecord_EmailAddress;
    private final EAttribute contributorRecord_Archived;
    private final EReference contributorRecord_Details;
    private final EReference contributorRecord_Identities;
    private final EReference contributorRecord_UserIds;
    private final EAttribute contributorUserId_UserId;
    private final EAttribute contributorIdentity_Id;
    private final EAttribute changeEvent_Category;
    private final EAttribute changeEvent_Title;
    private final EAttribute changeEvent_Description;
    private final EReference changeEvent_Author;
    private final EReference changeEvent_ProcessArea;
    private final EReference changeEvent_Item;
    private final EAttribute changeEvent_EventTime;
    private final EAttribute changeEvent_Expiration;
    private final EAttribute changeEvent_OwnerNamespace;
    private final EAttribute content_ContentId;
    private final EAttribute content_ContentType;
    private final EAttribute content_CharacterEncoding;
    private final EAttribute content_RawLength;
    private final EAttribute content_Hash;
    private final EAttribute content_LineDelimiter;
    private final EAttribute content_DeltaPredecessor;
    private final EAttribute virtual_Location;
    private final EAttribute virtual_Etag;
    private final ItemType contributorType;
    private final ItemType contributorDetailsType;
    private final ItemType contributorRecordType;
    private final ItemType changeEventType;

    private RepositoryPackage() {
        super("repository", eNS_URI); //$NON-NLS-1$
        EcorePackage ecore = EcorePackage.eINSTANCE;
        uuid = newDataType("UUID", UUID.class); //$NON-NLS-1$
        timestamp = newDataType("Timestamp", Timestamp.class); //$NON-NLS-1$
        lineDelimiter = newDataType("LineDelimiter", LineDelimiter.class); //$NON-NLS-1$
        hashCode = newDataType("HashCode", HashCode.class); //$NON-NLS-1$

        itemHandle = newClass("ItemHandle", null); //$NON-NLS-1$
        item = newClass("Item", null, itemHandle); //$NON-NLS-1$
        managedItemHandle = newClass("ManagedItemHandle", null, itemHandle); //$NON-NLS-1$
        managedItem = newClass("ManagedItem", null, item, managedItemHandle); //$NON-NLS-1$
        auditableHandle = newClass("AuditableHandle", null, managedItemHandle); //$NON-NLS-1$
        auditable = newClass("Auditable", null, managedItem, auditableHandle); //$NON-NLS-1$
        simpleItemHandle = newClass("SimpleItemHandle", null, auditableHandle); //$NON-NLS-1$
        simpleItem = newClass("SimpleItem", null, auditable, simpleItemHandle); //$NON-NLS-1$
        unmanagedItemHandle = newClass("UnmanagedItemHandle", null, itemHandle); //$NON-NLS-1$
        unmanagedItem = newClass("UnmanagedItem", null, item, unmanagedItemHandle); //$NON-NLS-1$
        helper = newClass("Helper", null); //$NON-NLS-1$
        mediumStringExtensionEntry = newMapEntryClass("MediumStringExtensionEntry", ecore.getEString(), ecore.getEString()); //$NON-NLS-1$
        intExtensionEntry = newMapEntryClass("IntExtensionEntry", ecore.getEString(), ecore.getEIntegerObject()); //$NON-NLS-1$
        booleanExtensionEntry = newMapEntryClass("BooleanExtensionEntry", ecore.getEString(), ecore.getEBooleanObject()); //$NON-NLS-1$
        timestampExtensionEntry = newMapEntryClass("TimestampExtensionEntry", ecore.getEString(), timestamp); //$NON-NLS-1$
        contributorHandle = newClass("ContributorHandle", ContributorHandleImpl::new, auditableHandle); //$NON-NLS-1$
        contributor = newClass("Contributor", ContributorImpl::new, auditable, contributorHandle); //$NON-NLS-1$
        contributorDetailsHandle = newClass("ContributorDetailsHandle", ContributorDetailsHandleImpl::new, auditableHandle); //$NON-NLS-1$
        contributorDetails = newClass("ContributorDetails", ContributorDetailsImpl::new, auditable, contributorDetailsHandle); //$NON-NLS-1$
        contributorRecordHandle = newClass("ContributorRecordHandle", ContributorRecordHandleImpl::new, auditableHandle); //$NON-NLS-1$
        contributorRecord = newClass("ContributorRecord", ContributorRecordImpl::new, auditable, contributorRecordHandle); //$NON-NLS-1$
        contributorIdentity = newClass("ContributorIdentity", ContributorIdentityImpl::new); //$NON-NLS-1$
        contributorUserId = newClass("ContributorUserId", ContributorUserIdImpl::new, helper); //$NON-NLS-1$
        changeEventHandle = newClass("ChangeEventHandle", ChangeEventHandleImpl::new, unmanagedItemHandle); //$NON-NLS-1$
        changeEvent = newClass("ChangeEvent", ChangeEventImpl::new, unmanagedItem, changeEventHandle); //$NON-NLS-1$
        content = newClass("Content", ContentImpl::new, helper); //$NON-NLS-1$
        virtual = newClass("Virtual", null); //$NON-NLS-1$

        itemHandle_ItemId = newAttribute(itemHandle, "itemId", uuid); //$NON-NLS-1$
        itemHandle_StateId = newAttribute(itemHandle, "stateId", uuid); //$NON-NLS-1$
        itemHandle_Immutable = transientFeature(newAttribute(itemHandle, "immutable", ecore.getEBoolean())); //$NON-NLS-1$
        item_ContextId = newAttribute(item, "contextId", uuid); //$NON-NLS-1$
        item_Modified = newAttribute(item, "modified", timestamp); //$NON-NLS-1$
        item_ModifiedBy = newReference(item, "modifiedBy", contributorHandle, false, false); //$NON-NLS-1$
        item_WorkingCopy = transientFeature(newAttribute(item, "workingCopy", ecore.getEBoolean())); //$NON-NLS-1$
        item_MediumStringExtensions = newReference(item, "mediumStringExtensions", mediumStringExtensionEntry, true, true); //$NON-NLS-1$
        item_IntExtensions = newReference(item, "intExtensions", intExtensionEntry, true, true); //$NON-NLS-1$
        item_BooleanExtensions = newReference(item, "booleanExtensions", booleanExtensionEntry, true, true); //$NON-NLS-1$
        item_TimestampExtensions = newReference(item, "timestampExtensions", timestampExtensionEntry, true, true); //$NON-NLS-1$
        auditable_Predecessor = newAttribute(auditable, "predecessor", uuid); //$NON-NLS-1$
        auditable_MergePredecessor = newAttribute(auditable, "mergePredecessor", uuid); //$NON-NLS-1$
        auditable_WorkingCopyPredecessor = transientFeature(newAttribute(auditable, "workingCopyPredecessor", uuid)); //$NON-NLS-1$
        auditable_WorkingCopyMergePredecessor = transientFeature(newAttribute(auditable, "workingCopyMergePredecessor", uuid)); //$NON-NLS-1$
        helper_InternalId = newAttribute(helper, "internalId", uuid); //$NON-NLS-1$
        contributor_Name = newAttribute(contributor, "name", ecore.getEString()); //$NON-NLS-1$
        contributor_UserId = newAttribute(contributor, "userId", ecore.getEString()); //$NON-NLS-1$
        contributor_EmailAddress = newAttribute(contributor, "emailAddress", ecore.getEString()); //$NON-NLS-1$
        contributor_Archived = newAttribute(contributor, "archived", ecore.getEBoolean()); //$NON-NLS-1$
        contributor_Details = newReference(contributor, "details", contributorDetailsHandle, false, false); //$NON-NLS-1$
        contributorRecord_Name = newAttribute(contributorRecord, "name", ecore.getEString()); //$NON-NLS-1$
        contributorRecord_EmailAddress = newAttribute(contributorRecord, "emailAddress", ecore.getEString()); //$NON-NLS-1$
        contributorRecord_Archived = newAttribute(contributorRecord, "archived", ecore.getEBoolean()); //$NON-NLS-1$
        contributorRecord_Details = newReference(contributorRecord, "details", contributorDetailsHandle, false, false); //$NON-NLS-1$
        contributorRecord_Identities = newReference(contributorRecord, "identities", contributorIdentity, true, true); //$NON-NLS-1$
        contributorRecord_UserIds = newReference(contributorRecord, "userIds", contributorUserId, true, true); //$NON-NLS-1$
        contributorIdentity_Id = newAttribute(contributorIdentity, "id", uuid); //$NON-NLS-1$
        contributorUserId_UserId = newAttribute(contributorUserId, "userId", ecore.getEString()); //$NON-NLS-1$
        changeEvent_Category = newAttribute(changeEvent, "eventCategory", ecore.getEString()); //$NON-NLS-1$
        changeEvent_Title = newAttribute(changeEvent, "title", ecore.getEString()); //$NON-NLS-1$
        changeEvent_Description = newAttribute(changeEvent, "description", ecore.getEString()); //$NON-NLS-1$
        changeEvent_Author = newReference(changeEvent, "author", contributorHandle, false, false); //$NON-NLS-1$
        changeEvent_ProcessArea = newReference(changeEvent, "processArea", auditableHandle, false, false); //$NON-NLS-1$
        changeEvent_Item = newReference(changeEvent, "item", itemHandle, false, false); //$NON-NLS-1$
        changeEvent_EventTime = newAttribute(changeEvent, "eventTime", timestamp); //$NON-NLS-1$
        changeEvent_Expiration = newAttribute(changeEvent, "expiration", timestamp); //$NON-NLS-1$
        changeEvent_OwnerNamespace = newAttribute(changeEvent, "ownerNamespace", ecore.getEString()); //$NON-NLS-1$
        content_ContentId = newAttribute(content, "contentId", uuid); //$NON-NLS-1$
        content_ContentType = newAttribute(content, "contentType", ecore.getEString()); //$NON-NLS-1$
        content_CharacterEncoding = newAttribute(content, "characterEncoding", ecore.getEString()); //$NON-NLS-1$
        content_RawLength = newAttribute(content, "rawLength", ecore.getELong()); //$NON-NLS-1$
        content_Hash = newAttribute(content, "hash", hashCode); //$NON-NLS-1$
        content_LineDelimiter = newAttribute(content, "lineDelimiter", lineDelimiter); //$NON-NLS-1$
        content_DeltaPredecessor = newAttribute(content, "deltaPredecessor", uuid); //$NON-NLS-1$
        virtual_Location = newAttribute(virtual, "location", ecore.getEString()); //$NON-NLS-1$
        virtual_Etag = newAttribute(virtual, "etag", ecore.getEString()); //$NON-NLS-1$

        contributorType = newItemType(contributor, contributorHandle);
        contributorDetailsType = newItemType(contributorDetails, contributorDetailsHandle);
        contributorRecordType = newItemType(contributorRecord, contributorRecordHandle);
        changeEventType = newItemType(changeEvent, changeEventHandle);
    }

    public EDataType getUUID() {
        return uuid;
    }

    public EDataType getTimestamp() {
        return timestamp;
    }

    public EClass getItemHandle() {
        return itemHandle;
    }

    public EClass getItem() {
        return item;
    }

    public EClass getManagedItemHandle() {
        return managedItemHandle;
    }

    public EClass getAuditableHandle() {
        return auditableHandle;
    }

    public EClass getAuditable() {
        return auditable;
    }

    public EClass getSimpleItemHandle() {
        return simpleItemHandle;
    }

    public EClass getSimpleItem() {
        return simpleItem;
    }

    public EClass getUnmanagedItemHandle() {
        return unmanagedItemHandle;
    }

    public EClass getUnmanagedItem() {
        return unmanagedItem;
    }

    public EClass getHelper() {
        return helper;
    }

    public EClass getMediumStringExtensionEntry() {
        return mediumStringExtensionEntry;
    }

    public EClass getContributorHandle() {
        return contributorHandle;
    }

    public EClass getContributor() {
        return contributor;
    }

    public EClass getContributorDetailsHandle() {
        return contributorDetailsHandle;
    }

    public EClass getContributorDetails() {
        return contributorDetails;
    }

    public EClass getContributorRecordHandle() {
        return contributorRecordHandle;
    }

    public EClass getContributorRecord() {
        return contributorRecord;
    }

    public EClass getContributorUserId() {
        return contributorUserId;
    }

    public EClass getChangeEventHandle() {
        return changeEventHandle;
    }

    public EClass getChangeEvent() {
        return changeEvent;
    }

    public EClass getContent() {
        return content;
    }

    public EClass getVirtual() {
        return virtual;
    }

    public EAttribute getItemHandle_ItemId() {
        return itemHandle_ItemId;
    }

    public EAttribute getItemHandle_StateId() {
        return itemHandle_StateId;
    }

    public EAttribute getItemHandle_Immutable() {
        return itemHandle_Immutable;
    }

    public EAttribute getItem_ContextId() {
        return item_ContextId;
    }

    public EAttribute getItem_Modified() {
        return item_Modified;
    }

    public EReference getItem_ModifiedBy() {
        return item_ModifiedBy;
    }

    public EAttribute getItem_WorkingCopy() {
        return item_WorkingCopy;
    }

    public EReference getItem_IntExtensions() {
        return item_IntExtensions;
    }

    public EReference getItem_BooleanExtensions() {
        return item_BooleanExtensions;
    }

    public EReference getItem_TimestampExtensions() {
        return item_TimestampExtensions;
    }

    public EReference getItem_MediumStringExtensions() {
        return item_MediumStringExtensions;
    }

    public EAttribute getAuditable_Predecessor() {
        return auditable_Predecessor;
    }

    public EAttribute getAuditable_MergePredecessor() {
        return auditable_MergePredecessor;
    }

    public EAttribute getAuditable_WorkingCopyPredecessor() {
        return auditable_WorkingCopyPredecessor;
    }

    public EAttribute getAuditable_WorkingCopyMergePredecessor() {
        return auditable_WorkingCopyMergePredecessor;
    }

    public EAttribute getHelper_InternalId() {
        return helper_InternalId;
    }

    public EAttribute getContributor_Name() {
        return contributor_Name;
    }

    public EAttribute getContributor_UserId() {
        return contributor_UserId;
    }

    public EAttribute getContributor_EmailAddress() {
        return contributor_EmailAddress;
    }

    public EAttribute getContributor_Archived() {
        return contributor_Archived;
    }

    public EReference getContributor_Details() {
        return contributor_Details;
    }

    public EAttribute getContributorRecord_Name() {
        return contributorRecord_Name;
    }

    public EAttribute getContributorRecord_EmailAddress() {
        return contributorRecord_EmailAddress;
    }

    public EAttribute getContributorRecord_Archived() {
        return contributorRecord_Archived;
    }

    public EReference getContributorRecord_Details() {
        return contributorRecord_Details;
    }

    public EReference getContributorRecord_Identities() {
        return contributorRecord_Identities;
    }

    public EReference getContributorRecord_UserIds() {
        return contributorRecord_UserIds;
    }

    public EAttribute getContributorIdentity_Id() {
        return contributorIdentity_Id;
    }

    public EClass getContributorIdentity() {
        return contributorIdentity;
    }

    public EAttribute getContributorUserId_UserId() {
        return contributorUserId_UserId;
    }

    public EAttribute getChangeEvent_Category() {
        return changeEvent_Category;
    }

    public EAttribute getChangeEvent_Title() {
        return changeEvent_Title;
    }

    public EAttribute getChangeEvent_Description() {
        return changeEvent_Description;
    }

    public EReference getChangeEvent_Author() {
        return changeEvent_Author;
    }

    public EReference getChangeEvent_ProcessArea() {
        return changeEvent_ProcessArea;
    }

    public EReference getChangeEvent_Item() {
        return changeEvent_Item;
    }

    public EAttribute getChangeEvent_EventTime() {
        return changeEvent_EventTime;
    }

    public EAttribute getChangeEvent_Expiration() {
        return changeEvent_Expiration;
    }

    public EAttribute getChangeEvent_OwnerNamespace() {
        return changeEvent_OwnerNamespace;
    }

    public EAttribute getContent_ContentId() {
        return content_ContentId;
    }

    public EAttribute getContent_ContentType() {
        return content_ContentType;
    }

    public EAttribute getContent_CharacterEncoding() {
        return content_CharacterEncoding;
    }

    public EAttribute getContent_RawLength() {
        return content_RawLength;
    }

    public EAttribute getContent_Hash() {
        return content_Hash;
    }

    public EAttribute getContent_DeltaPredecessor() {
        return content_DeltaPredecessor;
    }

    public EAttribute getContent_LineDelimiter() {
        return content_LineDelimiter;
    }

    public EAttribute getVirtual_Location() {
        return virtual_Location;
    }

    public EAttribute getVirtual_Etag() {
        return virtual_Etag;
    }

    public ItemType getContributorType() {
        return contributorType;
    }

    public ItemType getContributorDetailsType() {
        return contributorDetailsType;
    }

    public ItemType getContributorRecordType() {
        return contributorRecordType;
    }

    public ItemType getChangeEventType() {
        return changeEventType;
    }
}
