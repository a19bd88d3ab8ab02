// Stand-in for the file-system plug-in: the implementation of handles to a file.
package com.ibm.team.filesystem.common.internal.impl;

import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.scm.common.internal.impl.VersionableHandleImpl;

public class FileItemHandleImpl extends VersionableHandleImpl {

    public FileItemHandleImpl() {
        super(FilesystemPackage.eINSTANCE.getFileItemHandle());
    }
}
