// Stand-in for the host platform: the header fields of one entry of a tar archive, as written by
// TarOutputStream. Times are in milliseconds, as the callers pass System.currentTimeMillis().
package com.ibm.team.internal.repository.rcp.tar;

public class TarEntry {

    final String name;
    final int mode;
    final long uid;
    final long gid;
    final long size;
    final long modTime;
    final byte typeFlag;
    final String linkName;
    final String userName;
    final String groupName;
    final int devMajor;
    final int devMinor;
    final long accessTime;
    final long changeTime;

    public TarEntry(String name, int mode, long uid, long gid, long size, long modTime, byte typeFlag,
            String linkName, String userName, String groupName, int devMajor, int devMinor,
            long accessTime, long changeTime) {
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
        this.accessTime = accessTime;
        this.changeTime = changeTime;
    }
}
