// Stand-in for the file-system plug-in: the implementation of a file: a versionable with a content
// and the type of that content.
package com.ibm.team.filesystem.common.internal.impl;

import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.scm.common.internal.impl.VersionableImpl;

public class FileItemImpl extends VersionableImpl {

    public FileItemImpl() {
        super(FilesystemPackage.eINSTANCE.getFileItem());
    }

    public FileContentImpl getContent() {
        return (FileContentImpl) eGet(FilesystemPackage.eINSTANCE.getFileItem_Content());
    }

    public void setContent(FileContentImpl value) {
        eSet(FilesystemPackage.eINSTANCE.getFileItem_Content(), value);
    }

    public void setContentType(String value) {
        eSet(FilesystemPackage.eINSTANCE.getFileItem_ContentType(), value);
    }
}
