// Stand-in for the source-control API library: a component with its read scope and the item its
// read access defers to.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmComponent2 extends ScmComponent {

    String getReadScope();

    void setReadScope(String readScope);

    ScmHandle getReadDefersTo();

    void setReadDefersTo(ScmHandle readDefersTo);
}
