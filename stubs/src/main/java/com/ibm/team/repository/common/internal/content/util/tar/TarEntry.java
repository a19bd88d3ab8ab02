// Stand-in for the host platform: the header of one entry of a tar (ustar) archive.
package com.ibm.team.repository.common.internal.content.util.tar;

public class TarEntry {

    private final String name;
    private final int mode;
    private final long uid;
    private final long gid;
    private final long size;
    private final long modTime;
    private final byte typeFlag;
    private final String linkName;
    private final String userName;
    private final String groupName;
    private final int devMajor;
    private final int devMinor;

    /** Times are in milliseconds; the two last times are not written (ustar has no field). */
    public TarEntry(String name, int mode, long uid, long gid, long size, long modTime, byte typeFlag,
            String linkName, String userName, String groupName, int devMajor, int devMinor, long accessTime,
            long changeTime) {
        this.name = name;
        this.mode = mode;
        this.uid = uid;
        this.gid = gid;
        this.size = size;
        this.modTime = modTime;
        this.typeFlag = typeFlag;
        this.linkName = linkName;
        this.userName = userName;
        this.groupName = groupName;
        this.devMajor = devMajor;
        this.devMinor = devMinor;
    }

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public long getUid() {
        return uid;
    }

    public long getGid() {
        return gid;
    }

    public long getSize() {
        return size;
    }

    public long getModTime() {
        return modTime;
    }

    /** The ustar type flag: '0' (48) a file, '5' (53) a directory. */
    public byte getTypeFlag() {
        return typeFlag;
    }

    public String getLinkName() {
        return linkName;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getDevMajor() {
        return devMajor;
    }

    public int getDevMinor() {
        return devMinor;
    }
}
