// Stand-in for the host platform: a repository version (major.minor.micro), used to tell which
// release a migration starts from.
package com.ibm.team.repository.common;

public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;
    private final int micro;

    public Version(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    public int compareTo(Version other) {
        int c = Integer.compare(major, other.major);
        if (c == 0) {
            c = Integer.compare(minor, other.minor);
        }
        return c == 0 ? Integer.compare(micro, other.micro) : c;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + micro;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
