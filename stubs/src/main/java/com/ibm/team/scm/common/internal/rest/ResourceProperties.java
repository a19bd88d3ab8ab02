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
        map.put("dc", "http://purl.org/dc/terms/");
        map.put("foaf", "http://xmlns.com/foaf/0.1/");
        map.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        map.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
        map.put("oslc", "http://open-services.net/ns/core#");
        map.put("oslc_scm", "http://open-services.net/ns/scm#");
        map.put("jazz_scm", "urn:scm:rest#");
        prefix2nameSpaceUri = Collections.unmodifiableMap(map);
    }

    public enum PropertyName {
        DC_CONTRIBUTOR("dc:contributor"),
        DC_CREATED("dc:created"),
        DC_CREATOR("dc:creator"),
        DC_DESCRIPTION("dc:description"),
        DC_ID("dc:id"),
        DC_MODIFIED("dc:modified"),
        DC_NAME("dc:name"),
        DC_TITLE("dc:title"),
        DC_TYPE("dc:type"),
        FOAF_NAME("foaf:name"),
        JAZZ_SCM_ALL_CUSTOM_PROPERTIES("jazz_scm:allCustomProperties"),
        JAZZ_SCM_CHANGES("jazz_scm:changes"),
        JAZZ_SCM_CHECKED_IN("jazz_scm:checkedIn"),
        JAZZ_SCM_CHILD_LIST("jazz_scm:childList"),
        JAZZ_SCM_CONFIGURATION("jazz_scm:configuration"),
        JAZZ_SCM_CONTEXT("jazz_scm:context"),
        JAZZ_SCM_CONTRIBUTOR_IS_MEMBER("jazz_scm:contributorIsMember"),
        JAZZ_SCM_CREATOR("jazz_scm:creator"),
        JAZZ_SCM_DIFF_IF_CHANGE_IS_MODIFY("jazz_scm:diffIfChangeIsModify"),
        JAZZ_SCM_EMAIL_ADDR("jazz_scm:emailAddr"),
        JAZZ_SCM_FIRST("jazz_scm:first"),
        JAZZ_SCM_FLOWS("jazz_scm:flows"),
        JAZZ_SCM_HAS_NEWER("jazz_scm:hasNewer"),
        JAZZ_SCM_HAS_OLDER("jazz_scm:hasOlder"),
        JAZZ_SCM_HISTORY("jazz_scm:history"),
        JAZZ_SCM_ITEM_ID("jazz_scm:itemId"),
        JAZZ_SCM_ITEM_TYPE("jazz_scm:itemType"),
        JAZZ_SCM_LAST("jazz_scm:last"),
        JAZZ_SCM_LOCKED_BY("jazz_scm:lockedBy"),
        JAZZ_SCM_MAX_RESULTS("jazz_scm:maxResults"),
        JAZZ_SCM_OLDEST_CHILD("jazz_scm:oldestChild"),
        JAZZ_SCM_OWNER("jazz_scm:owner"),
        JAZZ_SCM_PARENT("jazz_scm:parent"),
        JAZZ_SCM_PARENT_LIST("jazz_scm:parentList"),
        JAZZ_SCM_PATHNAME("jazz_scm:pathname"),
        JAZZ_SCM_REASONS("jazz_scm:reasons"),
        JAZZ_SCM_RELATED_ARTIFACTS("jazz_scm:relatedArtifacts"),
        JAZZ_SCM_TYPE_ID("jazz_scm:typeId"),
        JAZZ_SCM_USER_ID("jazz_scm:userId"),
        JAZZ_SCM_VERSION_HISTORY("jazz_scm:versionHistory"),
        JAZZ_SCM_VISIBILITY("jazz_scm:visibility"),
        JAZZ_SCM_VISIBILITY_ACCESS_GROUP("jazz_scm:visibilityAccessGroup"),
        JAZZ_SCM_VISIBILITY_KIND("jazz_scm:visibilityKind"),
        JAZZ_SCM_VISIBILITY_PROCESS_AREA("jazz_scm:visibilityProcessArea"),
        OSLC_INSTANCE_SHAPE("oslc:instanceShape"),
        OSLC_SCM_BUILD("oslc_scm:build"),
        OSLC_SCM_CHANGE("oslc_scm:change"),
        OSLC_SCM_CHANGESET("oslc_scm:changeset"),
        OSLC_SCM_CHANGE_TYPE("oslc_scm:changeType"),
        OSLC_SCM_CONTENT("oslc_scm:content"),
        OSLC_SCM_DELTA("oslc_scm:delta"),
        OSLC_SCM_FULL_NAME("oslc_scm:fullName"),
        OSLC_SCM_MEMBER_IDENTIFIER("oslc_scm:memberIdentifier"),
        OSLC_SCM_MIME_TYPE("oslc_scm:mimeType"),
        OSLC_SCM_STATUS("oslc_scm:status"),
        OSLC_SCM_STREAM("oslc_scm:stream"),
        OSLC_SCM_SUB_BASELINE("oslc_scm:subBaseline"),
        OSLC_SCM_TARGET("oslc_scm:target"),
        OSLC_SERVICE_PROVIDER("oslc:serviceProvider"),
        PREFIXES("prefixes"),
        QNAME("qname"),
        RDFS_MEMBER("rdfs:member"),
        RDF_RESOURCE("rdf:resource"),
        RDF_TYPE("rdf:type");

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
        JAZZ_SCM_ACCESS_GROUP("jazz_scm:AccessGroup"),
        JAZZ_SCM_BASELINE_SET("jazz_scm:BaselineSet"),
        JAZZ_SCM_CHANGE("jazz_scm:Change"),
        JAZZ_SCM_COMPONENT("jazz_scm:Component"),
        JAZZ_SCM_CONTRIBUTOR("jazz_scm:Contributor"),
        JAZZ_SCM_PRIVATE("jazz_scm:Private"),
        JAZZ_SCM_PROCESS_AREA("jazz_scm:ProcessArea"),
        JAZZ_SCM_PUBLIC("jazz_scm:Public"),
        JAZZ_SCM_UNKNOWN("jazz_scm:Unknown"),
        KIND_BASELINE("baseline"),
        KIND_BASELINE_SET("baselineSet"),
        KIND_CHANGE("change"),
        KIND_CHANGE_SET("changeSet"),
        KIND_COMPONENT("component"),
        KIND_CONFIGURATION("configuration"),
        KIND_CONTRIBUTOR("contributor"),
        KIND_PROJECT_AREA("projectArea"),
        KIND_STREAM("stream"),
        KIND_TEAM_AREA("teamArea"),
        KIND_WORKSPACE("workspace"),
        OSLC_SCM_BASELINE("oslc_scm:Baseline"),
        OSLC_SCM_CHANGE_SET("oslc_scm:ChangeSet"),
        OSLC_SCM_CONFIGURATION("oslc_scm:Configuration");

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
