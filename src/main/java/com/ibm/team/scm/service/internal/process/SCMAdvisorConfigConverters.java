/*
 * Holds XML converters for SCM advisor configurations. Its one nested converter ties
 * ProtectVersionableConfig to a fixed advisor id and supplies no namespace.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.scm.common.process.ProtectVersionableConfig;

public class SCMAdvisorConfigConverters {

    public static class ProtectVersionableConverter extends AbstractSCMXMLConverter {

        protected Class getConfigurationClass() {
            return ProtectVersionableConfig.class;
        }

        protected String getAdvisorID() {
            return "com.ibm.team.scm.service.ProtectVersionableAdvisor";
        }

        protected String getAdvisorNS() {
            return null;
        }

    }
}
