// Stand-in for the host platform: the content service as the host's own services see it.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.IContentService;

public interface IInternalContentService extends IContentService {
}
