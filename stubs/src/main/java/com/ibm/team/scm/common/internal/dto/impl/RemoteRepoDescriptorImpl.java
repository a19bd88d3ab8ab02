// Stand-in for the source-control API library: the plain implementation of RemoteRepoDescriptor;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.AuthToken;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import java.util.ArrayList;
import java.util.List;

public class RemoteRepoDescriptorImpl implements RemoteRepoDescriptor {
    private String repoURI;
    private UUID repoRoot;
    private AuthToken authToken;
    private final List<Byte> serverCertificateSignature = new ArrayList<>();
    private String serverCertificateSignatureAlgorithm;

    @Override
    public String getRepoURI() {
        return repoURI;
    }

    @Override
    public void setRepoURI(String value) {
        this.repoURI = value;
    }

    @Override
    public UUID getRepoRoot() {
        return repoRoot;
    }

    @Override
    public void setRepoRoot(UUID value) {
        this.repoRoot = value;
    }

    @Override
    public AuthToken getAuthToken() {
        return authToken;
    }

    @Override
    public void setAuthToken(AuthToken value) {
        this.authToken = value;
    }

    @Override
    public List<Byte> getServerCertificateSignature() {
        return serverCertificateSignature;
    }

    @Override
    public String getServerCertificateSignatureAlgorithm() {
        return serverCertificateSignatureAlgorithm;
    }

    @Override
    public void setServerCertificateSignatureAlgorithm(String value) {
        this.serverCertificateSignatureAlgorithm = value;
    }
}
