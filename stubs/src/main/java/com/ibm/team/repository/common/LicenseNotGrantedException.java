// Stand-in for the host platform: thrown when the licence service refuses a licence.
package com.ibm.team.repository.common;

public class LicenseNotGrantedException extends PermissionDeniedException {

    private static final long serialVersionUID = 1L;

    public LicenseNotGrantedException() {
        super();
    }

    public LicenseNotGrantedException(String message) {
        super(message);
    }

    public LicenseNotGrantedException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseNotGrantedException(Throwable cause) {
        super(cause);
    }
}
