// Stand-in for the host platform: a role with its id and label.
package com.ibm.team.process.common;

public interface IRole2 extends IRole {

    String getId();

    String getRoleLabel();
}
