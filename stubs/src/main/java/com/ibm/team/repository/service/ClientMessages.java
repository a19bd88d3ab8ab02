// Stand-in for the host platform: looks up a message in the resource bundle of the requester's
// class loader, in the default locale.
package com.ibm.team.repository.service;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ClientMessages {

    private ClientMessages() {
    }

    public static String getString(Object requester, String bundleName, String key) throws MissingResourceException {
        ClassLoader loader = requester.getClass().getClassLoader();
        return ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader).getString(key);
    }
}
