// Stand-in for the host platform: what an operation advisor reports its findings to.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfoCollector {

    /** Creates (without adding) an entry of ERROR severity. */
    IAdvisorInfo createProblemInfo(String summary, String description, String identifier);

    void addInfo(IAdvisorInfo info);
}
