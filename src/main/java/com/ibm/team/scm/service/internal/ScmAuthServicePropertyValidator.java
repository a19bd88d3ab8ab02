/*
 * Checks the token expiry and grace settings, both in milliseconds, and returns one status for
 * each property key. Nothing is checked, and the map comes back empty, unless both values are
 * present as Long.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ScmAuthServicePropertyValidator extends AbstractConfigurationPropertyValidator {

    public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
        Object expiryTimeObject = properties.get(ScmAuthService.TOKEN_EXPIRY_TIME_PROPERTY);
        Object graceTimeObject = properties.get(ScmAuthService.TOKEN_GRACE_TIME_PROPERTY);
        Map<String, IStatus> result = new HashMap<String, IStatus>();
        if(expiryTimeObject instanceof Long && graceTimeObject instanceof Long) {
            Long et = (Long)expiryTimeObject;
            // Expiry must be positive; anything under 30*60*1000 = 1,800,000 ms, which is 30
            // minutes, gives only a warning.
            if(et <= 0) {
                result.put(ScmAuthService.TOKEN_EXPIRY_TIME_PROPERTY, new Status(IStatus.ERROR, SCMServicePlugin.PLUGIN_ID, Messages.getString("ScmAuthServicePropertyValidator.1"))); //$NON-NLS-1$
            } else if (et < 30*60*1000) {
                result.put(ScmAuthService.TOKEN_EXPIRY_TIME_PROPERTY, new Status(IStatus.WARNING, SCMServicePlugin.PLUGIN_ID, Messages.getString("ScmAuthServicePropertyValidator.2"))); //$NON-NLS-1$
            } else {
                result.put(ScmAuthService.TOKEN_EXPIRY_TIME_PROPERTY, Status.OK_STATUS);
            }
            Long gt = (Long)graceTimeObject;
            // Grace must leave at least 10,000 ms of expiry before it. For example, expiry
            // 1,800,000 with grace 1,795,000 fails, because 1,800,000 < 1,805,000.
            if(et < gt + 10000) {
                result.put(ScmAuthService.TOKEN_GRACE_TIME_PROPERTY, new Status(IStatus.ERROR, SCMServicePlugin.PLUGIN_ID, Messages.getString("ScmAuthServicePropertyValidator.5"))); //$NON-NLS-1$
            } else if (et <= gt) {
                result.put(ScmAuthService.TOKEN_GRACE_TIME_PROPERTY, new Status(IStatus.ERROR, SCMServicePlugin.PLUGIN_ID, Messages.getString("ScmAuthServicePropertyValidator.0"))); //$NON-NLS-1$
            } else if (gt <= 0) {
                result.put(ScmAuthService.TOKEN_GRACE_TIME_PROPERTY, new Status(IStatus.ERROR, SCMServicePlugin.PLUGIN_ID, Messages.getString("ScmAuthServicePropertyValidator.4"))); //$NON-NLS-1$
            } else if (gt < 5*60*1000) {
                result.put(ScmAuthService.TOKEN_GRACE_TIME_PROPERTY, new Status(IStatus.WARNING, SCMServicePlugin.PLUGIN_ID, Messages.getString("ScmAuthServicePropertyValidator.3"))); //$NON-NLS-1$
            } else {
                result.put(ScmAuthService.TOKEN_GRACE_TIME_PROPERTY, Status.OK_STATUS);
            }
        }
        return result;
    }

    /**
     * The services map is not used; the outcome is the same as the two-argument form.
     */
    public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services) {
        return validateProperties(properties, fast);
    }

}
