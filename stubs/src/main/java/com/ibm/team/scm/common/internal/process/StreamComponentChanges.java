// Stand-in for the source-control API library: the component operations of a stream modification, with
// the repository they come from.
package com.ibm.team.scm.common.internal.process;

import java.util.Arrays;
import java.util.List;

import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.process.IStreamComponentChanges;

public class StreamComponentChanges implements IStreamComponentChanges {

    private final RemoteRepoDescriptor remoteDescriptor;
    private final List<IComponentOpDescriptor> operations;

    public StreamComponentChanges(RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] operations) {
        this.remoteDescriptor = remoteDescriptor;
        this.operations = Arrays.asList(operations);
    }

    public String getIdentifier() {
        return "com.team.ibm.scm.components"; //$NON-NLS-1$
    }

    public RemoteRepoDescriptor getRemoteDescriptor() {
        return remoteDescriptor;
    }

    public List<IComponentOpDescriptor> getComponentOperations() {
        return operations;
    }
}
