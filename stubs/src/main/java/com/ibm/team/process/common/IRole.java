// Stand-in for the host platform: a role that contributors hold in a process area.
package com.ibm.team.process.common;

public interface IRole {
}
