// Stand-in for the host platform: looks up a message for a process area. The host may let a
// process area reword messages; this stand-in keeps no such wording, so the message comes from
// the caller's bundle, loaded with the caller's class loader.
package com.ibm.team.process.service;

import java.util.ResourceBundle;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.service.IRepositoryItemService;

public final class ProcessAreaMessages {

    private ProcessAreaMessages() {
    }

    public static String getString(Object bundleOwner, String bundleName, String key, IProcessAreaHandle area,
            IRepositoryItemService itemService) {
        return ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), bundleOwner.getClass().getClassLoader()).getString(key);
    }
}
