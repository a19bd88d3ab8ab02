// Stand-in for the source-control API library: data-transfer object RemoteRepoDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import java.util.List;

/**
 * Remote repository URI, root, auth token and certificate details.
 */
public interface RemoteRepoDescriptor {
    String getRepoURI();
    void setRepoURI(String value);
    UUID getRepoRoot();
    void setRepoRoot(UUID value);
    AuthToken getAuthToken();
    void setAuthToken(AuthToken value);
    List<Byte> getServerCertificateSignature();
    String getServerCertificateSignatureAlgorithm();
    void setServerCertificateSignatureAlgorithm(String value);
}
