// Stand-in for the file-system plug-in: the implementation of the content of a file: the versioned
// content (hash and size) with the character encoding, the line delimiter setting and the
// properties of the text.
package com.ibm.team.filesystem.common.internal.impl;

import java.util.Map;

import org.eclipse.emf.common.util.EMap;

import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.scm.common.internal.impl.VersionedContentImpl;

public class FileContentImpl extends VersionedContentImpl {

    public FileContentImpl() {
        super(FilesystemPackage.eINSTANCE.getFileContent());
    }

    public void setCharacterEncoding(String value) {
        eSet(FilesystemPackage.eINSTANCE.getFileContent_CharacterEncoding(), value);
    }

    public void setLineDelimiterSetting(int value) {
        eSet(FilesystemPackage.eINSTANCE.getFileContent_LineDelimiterSetting(), value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        return ((EMap<String, String>) eGet(FilesystemPackage.eINSTANCE.getFileContent_Properties())).map();
    }
}
