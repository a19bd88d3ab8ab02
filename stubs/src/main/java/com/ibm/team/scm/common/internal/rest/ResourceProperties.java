// Stand-in for the source-control API library: the property names and values of the REST
// resources, with the namespace URI of each name prefix.
package com.ibm.team.scm.common.internal.rest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ResourceProperties {

    /** Namespace URI by the prefix that stands before the colon of a property name. */
    public static final Map<String, String> prefix2nameSpaceUri;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("dc", "http://purl.org/dc/terms/"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("foaf", "http://xmlns.com/foaf/0.1/"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("oslc", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("oslc_scm", "http://open-services.net/ns/scm#"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("jazz_scm", "urn:scm:rest#"); //$NON-NLS-1$ //$NON-NLS-2$
        prefix2nameSpaceUri = Collections.unmodifiableMap(map);
    }

    public enum PropertyName {
        DC_CONTRIBUTOR("dc:contributor"), //$NON-NLS-1$
        DC_CREATED("dc:created"), //$NON-NLS-1$
        DC_CREATOR("dc:creator"), //$NON-NLS-1$
        DC_DESCRIPTION("dc:description"), //$NON-NLS-1$
        DC_ID("dc:id"), //$NON-NLS-1$
        DC_MODIFIED("dc:modified"), //$NON-NLS-1$
        DC_NAME("dc:name"), //$NON-NLS-1$
        DC_TITLE("dc:title"), //$NON-NLS-1$
        DC_TYPE("dc:type"), //$NON-NLS-1$
        FOAF_NAME("foaf:name"), //$NON-NLS-1$
        JAZZ_SCM_ALL_CUSTOM_PROPERTIES("jazz_scm:allCustomProperties"), //$NON-NLS-1$
        JAZZ_SCM_CHANGES("jazz_scm:changes"), //$NON-NLS-1$
        JAZZ_SCM_CHECKED_IN("jazz_scm:checkedIn"), //$NON-NLS-1$
        JAZZ_SCM_CHILD_LIST("jazz_scm:childList"), //$NON-NLS-1$
        JAZZ_SCM_CONFIGURATION("jazz_scm:configuration"), //$NON-NLS-1$
        JAZZ_SCM_CONTEXT("jazz_scm:context"), //$NON-NLS-1$
        JAZZ_SCM_CONTRIBUTOR_IS_MEMBER("jazz_scm:contributorIsMember"), //$NON-NLS-1$
        JAZZ_SCM_CREATOR("jazz_scm:creator"), //$NON-NLS-1$
        JAZZ_SCM_DIFF_IF_CHANGE_IS_MODIFY("jazz_scm:diffIfChangeIsModify"), //$NON-NLS-1$
        JAZZ_SCM_EMAIL_ADDR("jazz_scm:emailAddr"), //$NON-NLS-1$
        JAZZ_SCM_FIRST("jazz_scm:first"), //$NON-NLS-1$
        JAZZ_SCM_FLOWS("jazz_scm:flows"), //$NON-NLS-1$
        JAZZ_SCM_HAS_NEWER("jazz_scm:hasNewer"), //$NON-NLS-1$
        JAZZ_SCM_HAS_OLDER("jazz_scm:hasOlder"), //$NON-NLS-1$
        JAZZ_SCM_HISTORY("jazz_scm:history"), //$NON-NLS-1$
        JAZZ_SCM_ITEM_ID("jazz_scm:itemId"), //$NON-NLS-1$
        JAZZ_SCM_ITEM_TYPE("jazz_scm:itemType"), //$NON-NLS-1$
        JAZZ_SCM_LAST("jazz_scm:last"), //$NON-NLS-1$
        JAZZ_SCM_LOCKED_BY("jazz_scm:lockedBy"), //$NON-NLS-1$
        JAZZ_SCM_MAX_RESULTS("jazz_scm:maxResults"), //$NON-NLS-1$
        JAZZ_SCM_OLDEST_CHILD("jazz_scm:oldestChild"), //$NON-NLS-1$
        JAZZ_SCM_OWNER("jazz_scm:owner"), //$NON-NLS-1$
        JAZZ_SCM_PARENT("jazz_scm:parent"), //$NON-NLS-1$
        JAZZ_SCM_PARENT_LIST("jazz_scm:parentList"), //$NON-NLS-1$
        JAZZ_SCM_PATHNAME("jazz_scm:pathname"), //$NON-NLS-1$
        JAZZ_SCM_REASONS("jazz_scm:reasons"), //$NON-NLS-1$
        JAZZ_SCM_RELATED_ARTIFACTS("jazz_scm:relatedArtifacts"), //$NON-NLS-1$
        JAZZ_SCM_TYPE_ID("jazz_scm:typeId"), //$NON-NLS-1$
        JAZZ_SCM_USER_ID("jazz_scm:userId"), //$NON-NLS-1$
        JAZZ_SCM_VERSION_HISTORY("jazz_scm:versionHistory"), //$NON-NLS-1$
        JAZZ_SCM_VISIBILITY("jazz_scm:visibility"), //$NON-NLS-1$
        JAZZ_SCM_VISIBILITY_ACCESS_GROUP("jazz_scm:visibilityAccessGroup"), //$NON-NLS-1$
        JAZZ_SCM_VISIBILITY_KIND("jazz_scm:visibilityKind"), //$NON-NLS-1$
        JAZZ_SCM_VISIBILITY_PROCESS_AREA("jazz_scm:visibilityProcessArea"), //$NON-NLS-1$
        OSLC_INSTANCE_SHAPE("oslc:instanceShape"), //$NON-NLS-1$
        OSLC_SCM_BUILD("oslc_scm:build"), //$NON-NLS-1$
        OSLC_SCM_CHANGE("oslc_scm:change"), //$NON-NLS-1$
        OSLC_SCM_CHANGESET("oslc_scm:changeset"), //$NON-NLS-1$
        OSLC_SCM_CHANGE_TYPE("oslc_scm:changeType"), //$NON-NLS-1$
        OSLC_SCM_CONTENT("oslc_scm:content"), //$NON-NLS-1$
        OSLC_SCM_DELTA("oslc_scm:delta"), //$NON-NLS-1$
        OSLC_SCM_FULL_NAME("oslc_scm:fullName"), //$NON-NLS-1$
        OSLC_SCM_MEMBER_IDENTIFIER("oslc_scm:memberIdentifier"), //$NON-NLS-1$
        OSLC_SCM_MIME_TYPE("oslc_scm:mimeType"), //$NON-NLS-1$
        OSLC_SCM_STATUS("oslc_scm:status"), //$NON-NLS-1$
        OSLC_SCM_STREAM("oslc_scm:stream"), //$NON-NLS-1$
        OSLC_SCM_SUB_BASELINE("oslc_scm:subBaseline"), //$NON-NLS-1$
        OSLC_SCM_TARGET("oslc_scm:target"), //$NON-NLS-1$
        OSLC_SERVICE_PROVIDER("oslc:serviceProvider"), //$NON-NLS-1$
        PREFIXES("prefixes"), //$NON-NLS-1$
        QNAME("qname"), //$NON-NLS-1$
        RDFS_MEMBER("rdfs:member"), //$NON-NLS-1$
        RDF_RESOURCE("rdf:resource"), //$NON-NLS-1$
        RDF_TYPE("rdf:type"); //$NON-NLS-1$

        private final String name;

        PropertyName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The constant with the given name, or null when there is none. */
        public static PropertyName lookup(String name) {
            for (PropertyName value : values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum PropertyValue {
        JAZZ_SCM_ACCESS_GROUP("jazz_scm:AccessGroup"), //$NON-NLS-1$
        JAZZ_SCM_BASELINE_SET("jazz_scm:BaselineSet"), //$NON-NLS-1$
        JAZZ_SCM_CHANGE("jazz_scm:Change"), //$NON-NLS-1$
        JAZZ_SCM_COMPONENT("jazz_scm:Component"), //$NON-NLS-1$
        JAZZ_SCM_CONTRIBUTOR("jazz_scm:Contributor"), //$NON-NLS-1$
        JAZZ_SCM_PRIVATE("jazz_scm:Private"), //$NON-NLS-1$
        JAZZ_SCM_PROCESS_AREA("jazz_scm:ProcessArea"), //$NON-NLS-1$
        JAZZ_SCM_PUBLIC("jazz_scm:Public"), //$NON-NLS-1$
        JAZZ_SCM_UNKNOWN("jazz_scm:Unknown"), //$NON-NLS-1$
        KIND_BASELINE("baseline"), //$NON-NLS-1$
        KIND_BASELINE_SET("baselineSet"), //$NON-NLS-1$
        KIND_CHANGE("change"), //$NON-NLS-1$
        KIND_CHANGE_SET("changeSet"), //$NON-NLS-1$
        KIND_COMPONENT("component"), //$NON-NLS-1$
        KIND_CONFIGURATION("configuration"), //$NON-NLS-1$
        KIND_CONTRIBUTOR("contributor"), //$NON-NLS-1$
        KIND_PROJECT_AREA("projectArea"), //$NON-NLS-1$
        KIND_STREAM("stream"), //$NON-NLS-1$
        KIND_TEAM_AREA("teamArea"), //$NON-NLS-1$
        KIND_WORKSPACE("workspace"), //$NON-NLS-1$
        OSLC_SCM_BASELINE("oslc_scm:Baseline"), //$NON-NLS-1$
        OSLC_SCM_CHANGE_SET("oslc_scm:ChangeSet"), //$NON-NLS-1$
        OSLC_SCM_CONFIGURATION("oslc_scm:Configuration"); //$NON-NLS-1$

        private final String name;

        PropertyValue(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The constant with the given name, or null when there is none. */
        public static PropertyValue lookup(String name) {
            for (PropertyValue value : values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }
}
