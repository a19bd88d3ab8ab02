// Stand-in for the file-system plug-in that the host loads beside this one: the model package of its
// items (namespace com.ibm.team.filesystem), built like the source-control library's package: a
// file is a versionable of the source-control model whose content (a versioned content) carries the
// character encoding, the line delimiter setting and properties of its text.
package com.ibm.team.filesystem.common.internal;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.filesystem.common.internal.impl.FileContentImpl;
import com.ibm.team.filesystem.common.internal.impl.FileItemHandleImpl;
import com.ibm.team.filesystem.common.internal.impl.FileItemImpl;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.impl.ModelPackage;
import com.ibm.team.scm.common.internal.ScmPackage;

public class FilesystemPackage extends ModelPackage {

    public static final String eNS_URI = "com.ibm.team.filesystem"; //$NON-NLS-1$

    public static final FilesystemPackage eINSTANCE = new FilesystemPackage();

    private final EClass fileItemHandle;
    private final EClass fileItem;
    private final EReference fileItem_Content;
    private final EAttribute fileItem_ContentType;
    private final ItemType fileItemType;
    private final EClass fileContent;
    private final EAttribute fileContent_CharacterEncoding;
    private final EAttribute fileContent_LineDelimiterSetting;
    private final EReference fileContent_Properties;

    private FilesystemPackage() {
        super("filesystem", eNS_URI); //$NON-NLS-1$
        EcorePackage ecore = EcorePackage.eINSTANCE;
        ScmPackage scm = ScmPackage.eINSTANCE;

        fileItemHandle = newClass("FileItemHandle", FileItemHandleImpl::new, scm.getVersionableHandle()); //$NON-NLS-1$
        fileItem = newClass("FileItem", FileItemImpl::new, scm.getVersionable(), fileItemHandle); //$NON-NLS-1$
        fileContent = newClass("FileContent", FileContentImpl::new, scm.getVersionedContent()); //$NON-NLS-1$
        EClass propertyEntry = newMapEntryClass("PropertyEntry", ecore.getEString(), ecore.getEString()); //$NON-NLS-1$

        fileItem_Content = newReference(fileItem, "content", fileContent, true, false); //$NON-NLS-1$
        fileItem_ContentType = newAttribute(fileItem, "contentType", ecore.getEString()); //$NON-NLS-1$
        fileItemType = newItemType(fileItem, fileItemHandle);
        fileContent_CharacterEncoding = newAttribute(fileContent, "characterEncoding", ecore.getEString()); //$NON-NLS-1$
        fileContent_LineDelimiterSetting = newAttribute(fileContent, "lineDelimiterSetting", ecore.getEInt()); //$NON-NLS-1$
        fileContent_Properties = newReference(fileContent, "properties", propertyEntry, true, true); //$NON-NLS-1$
    }

    public EClass getFileItemHandle() {
        return fileItemHandle;
    }

    public EClass getFileItem() {
        return fileItem;
    }

    public EReference getFileItem_Content() {
        return fileItem_Content;
    }

    public EAttribute getFileItem_ContentType() {
        return fileItem_ContentType;
    }

    /** The item type of {@code FileItem} items. */
    public ItemType getFileItemType() {
        return fileItemType;
    }

    public EClass getFileContent() {
        return fileContent;
    }

    public EAttribute getFileContent_CharacterEncoding() {
        return fileContent_CharacterEncoding;
    }

    public EAttribute getFileContent_LineDelimiterSetting() {
        return fileContent_LineDelimiterSetting;
    }

    public EReference getFileContent_Properties() {
        return fileContent_Properties;
    }
}
