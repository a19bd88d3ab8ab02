/*
 * Looks up localized SCM service strings in one resource bundle by handing a single shared
 * instance to ClientMessages or ProcessAreaMessages, so a key missing from the bundle gives a
 * marked text instead of an exception.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;

/**
 * NLS methods
 *
 */
public class Messages {
	
	private static final String BUNDLE_NAME = "com.ibm.team.scm.service.internal.messages"; //$NON-NLS-1$
	/**
	 * This one instance is passed as the lookup owner in both methods.
	 */
	private static Messages SELF = new Messages();

    private Messages() {    
	}
	
    public static String getString(String key)  {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key such as "foo" comes back as "!foo!".
			return new StringBuilder().append('!').append(key).append('!').toString();
		}
	}
	
	public static String getProcessAreaString(String key, IProcessAreaHandle area, IRepositoryItemService repo){
		return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key, area, repo);
	}
}
