/*
 * Service interface that adds no members to IScmService.
 */
package com.ibm.team.scm.service.internal.interop;

import com.ibm.team.scm.common.IScmService;

public interface IScmInteropService extends IScmService {
}
