// Stand-in for the host platform: an entry of an operation report as plain data.
package com.ibm.team.process.common.advice;

import org.eclipse.core.runtime.IStatus;

public class AdvisorInfo implements IAdvisorInfo {

    private final String summary;
    private final String description;
    private final String identifier;
    private int severity = IStatus.ERROR;
    private String data;

    public AdvisorInfo(String summary, String description, String identifier) {
        this.summary = summary;
        this.description = description;
        this.identifier = identifier;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return identifier + ": " + summary; //$NON-NLS-1$
    }
}
